// Stand-in for an outside library's AI model helpers: only the member this plug-in calls.
package com.telralix.data.commons.ai.utils;

public final class AiModelUtils
{
  private AiModelUtils() {
  }

  /**
   * Whether a file is, by its name, an AI model index whose contents the scan needs: a diffusers
   * model_index.json or the index of a sharded checkpoint (*.safetensors.index.json, *.bin.index.json).
   */
  public static boolean requiresFileContents(final String name) {
    return name != null && (name.equals("model_index.json") || name.endsWith(".safetensors.index.json")
        || name.endsWith(".bin.index.json"));
  }
}
