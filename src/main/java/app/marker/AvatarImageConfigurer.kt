package app.marker

import map.amap.MapResources
import n2.h_2

/**
 * Avatar request setup: FILL, with the same placeholder passed to both j and h.
 */
val AvatarImageConfigurer = { request: h_2.a_2 ->
    request.p(o2.h_2.FILL)
    request.j(MapResources.avatarPlaceholder)
    request.h(MapResources.avatarPlaceholder)
}
