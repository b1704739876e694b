package app.share

/** An image loaded for a share thumbnail, passed from the image source to the encoder. */
interface Renderer
