package app.loader

import coil.request.Options

/**
 * A component that converts a model into data of another type.
 *
 * @param <Model> The type of model to convert.
 * @param <Result> The type of result/data produced.
 *
 */
interface DataLoader<Model, Result> {

  /**
   * Converts the given model.
   *
   * @param data The model to convert.
   * @param options The request options.
   * @return the converted data, or null if this loader does not handle the model.
   */
  fun load(data: Model, options: Options): Result?
}
