/*
 * Pairs named constants with integer codes: codes in the 1000s describe the user and codes in the
 * 2000s describe friends.
 */
package amap.mua

enum class MuaType(val code: Int) {
    //自己
    UserLocation(1000),
    UserAvatar(1001),

    UserSex(1002),

    //用户gps信号
    UserGpsState(1003),

    UserGpsRadius(1004),

    //好友
    FriendLocation(2000),
    FriendAvatar(2001),
    FriendBattery(2002),
    FriendState(2003),
    FriendGpsState(2004),
    FriendLastUpdate(2005),

    FriendSex(2006),

    Paired(2007),

    //好友gps信号
    FriendGpsRadius(2008),

    FriendSavePower(2009);

    companion object {
        /**
         * Scans the values in order. For example, 2003 returns FriendState, and an unknown code
         * such as 3 throws NoSuchElementException.
         */
        fun fromCode(code: Int): MuaType {
            for (type in MuaType.values()) {
                if (type.code == code) {
                    return type
                }
            }
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
