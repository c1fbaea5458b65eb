/*
 * Lists the social platforms; toBasePlatform folds WechatCircle into Wechat and QZONE into QQ, so
 * each pair uses one provider.
 */
package socials

enum class Platform(index: Int) {
    Wechat(0),
    QQ(1),
    QZONE(2),
    WechatCircle(3),
    Alipay(4);

    fun toBasePlatform(): Platform {
        return when {
            this == WechatCircle -> {
                Wechat
            }
            this == QZONE -> {
                QQ
            }
            else -> {
                this
            }
        }
    }

}
