package app.marker

import coil.request.ImageRequest
import coil.size.Scale
import map.amap.MapResources

/**
 * Avatar request setup: FILL, with the same drawable as placeholder and as error.
 */
val AvatarImageConfigurer = { request: ImageRequest.Builder ->
    request.scale(Scale.FILL)
    request.placeholder(MapResources.avatarPlaceholder)
    request.error(MapResources.avatarPlaceholder)
}
