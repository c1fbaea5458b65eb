/*
 * Holds a type parameter with an in and an out type, and checks with the default Kotlin type
 * checker whether inProjection is a subtype of outProjection.
 */
package types

import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.checker.KotlinTypeChecker

class TypeProjection(val typeParameter: TypeParameterDescriptor, val inProjection: KotlinType, val outProjection: KotlinType) {

    fun isSubtype(): Boolean {
        return KotlinTypeChecker.DEFAULT.isSubtypeOf(inProjection, outProjection)
    }
}
