/*
 * Gson adapter that stores a CoreType as its innerType string and maps that string back to the
 * enum.
 */
package cn.drasato.ai.eval.sdk.bean

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * CoreType在JSON中写为innerType
 */
class CoreTypeAdapter : TypeAdapter<CoreType>() {
    override fun write(out: JsonWriter, value: CoreType) {
        out.value(value.innerType)
    }

    override fun read(reader: JsonReader): CoreType {
        val innerType = reader.nextString()
        // An unknown string makes first throw NoSuchElementException, and a JSON null makes
        // nextString throw.
        return CoreType.values().first { it.innerType == innerType }
    }
}
