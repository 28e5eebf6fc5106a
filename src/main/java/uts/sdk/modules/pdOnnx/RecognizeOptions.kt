package uts.sdk.modules.pdOnnx

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * recognizeChart 入参:
 *  - imagePath: 原图路径
 *  - modelPath: 加密 ONNX 模型路径(/android_asset/ 开头或绝对路径)
 *  - xLines/yLines: 网格线像素坐标
 *  - batch: 可选,每批推理的格数,默认 512
 */
open class RecognizeOptions (
    /* 原图路径 */
    @JsonNotNull open var imagePath: String,
    /* ONNX 模型路径(/android_asset/ 开头或绝对路径) */
    @JsonNotNull open var modelPath: String,
    /* 格 x 分割线 */
    @JsonNotNull open var xLines: UTSArray<Number>,
    /* 格 y 分割线 */
    @JsonNotNull open var yLines: UTSArray<Number>,
    /* batch 上限(方格数分批) */
    open var batch: Number? = null
) : UTSObject()
