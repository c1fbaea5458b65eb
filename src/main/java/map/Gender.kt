/*
 * Maps integer codes to genders; fromCode throws NoSuchElementException when no entry's code
 * matches.
 */
package map

enum class Gender(val code: Int, val flag: Int) {
    Unknow(0, 0), Male(1, 0), Female(2, 1);

    companion object {
        fun fromCode(code: Int): Gender {
            return values().first { it.code == code }
        }
    }
}
