/*
 * Holds recognition request options as typed fields on a JSON object.
 */
package uts.sdk.modules.pdOnnx

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class RecognizeOptionsJSONObject : UTSJSONObject() {
    /**
     * These lateinit fields throw if read before they are assigned.
     */
    open lateinit var modelPath: String
    open lateinit var imagePath: String
    open lateinit var xLines: UTSArray<Number>
    open lateinit var yLines: UTSArray<Number>
    open var batch: Number? = null
}
