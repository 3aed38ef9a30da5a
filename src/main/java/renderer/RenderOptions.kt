package renderer

/**
 * What a [Renderer] draws from; each renderer takes its own kind of options.
 */
interface RenderOptions
