/*
 * Recognition result with rows and cols counts, code and conf arrays, sample and pitch numbers,
 * three millisecond timing values and optional error text.
 */
package uts.sdk.modules.pdOnnx

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every constructor field except error is marked JsonNotNull, and error defaults to null.
 */
open class RecognizeResult(
    @JsonNotNull
    open var rows: Number,
    @JsonNotNull
    open var cols: Number,
    @JsonNotNull
    open var codes: UTSArray<Number>,
    @JsonNotNull
    open var conf: UTSArray<Number>,
    @JsonNotNull
    open var sample: Number,
    @JsonNotNull
    open var pitch: Number,
    @JsonNotNull
    open var msDecode: Number,
    @JsonNotNull
    open var msCut: Number,
    @JsonNotNull
    open var msInfer: Number,
    open var error: String? = null
) : UTSObject()
