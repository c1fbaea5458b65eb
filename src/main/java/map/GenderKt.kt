/*
 * opposite sends both Unknow and Male to Female; asGender treats a null asInt result as code 0,
 * which is Unknow.
 */
package map

import util.asInt

fun Gender.opposite(): Gender {
    return when (this) {
        Gender.Unknow -> Gender.Female
        Gender.Male -> Gender.Female
        Gender.Female -> Gender.Male
    }
}

fun Any?.asGender(): Gender {
    return Gender.fromCode(this.asInt() ?: 0)
}
