/*
 * Classifies each cell of a grid image with an encrypted ONNX model that ships with the app,
 * returning one class index and one per-mille confidence per cell. recognizeChart decodes the
 * image downsampled by pickSample and rescales the grid lines to match. It then walks the cells in
 * row-major order in batches: cutBatch fills one reused NCHW float array, the session runs once
 * per batch, and decodeBatch writes argmax and temperature softmax into flat arrays at the batch
 * offset. The session comes from ensureSession, which reads the file with readPackaged, decrypts
 * it with decryptModel under the key from deriveKey, and caches it in the shared env, session and
 * sessionPath globals.
 */
package uts.sdk.modules.pdOnnx

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

import java.io.File
import java.nio.FloatBuffer
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * # pdOnnx · 随包加密 ONNX 模型逐格识别网格图
 *
 * 对外两个方法:
 *  - recognizeChart(opts):按网格线切格 → 分批推理 → 每格分类索引与置信度
 *  - recognizeChartByJs(opts):同上,入参为 JSON 对象
 *
 * 模型文件格式:nonce(12) | 密文+tag,AES-256-GCM 解密,密钥由 deriveKey 按包名生成。
 */

// ──────────────────────────────────────────────────────────────────────────────
// 算法常量
// ──────────────────────────────────────────────────────────────────────────────

val PATCH = 32                              // 模型输入 patch 边长
val CROP_SCALE = 1.25f                      // 裁剪边长 = 格均长 × 1.25
/**
 * decodeBatch divides every logit by this before softmax; a value below 1 sharpens the
 * distribution, so the top confidence comes out higher than with a plain softmax.
 */
val TEMPERATURE = 0.7157270908355713f       // softmax 温度
// pickSample 采样后格均长的目标区间 [10,24]
val PITCH_MIN = 10f
val PITCH_MAX = 24f

// ──────────────────────────────────────────────────────────────────────────────
// 单例:OrtEnvironment / OrtSession 缓存,同 modelPath 只 load 一次
// ──────────────────────────────────────────────────────────────────────────────

var env: OrtEnvironment? = null
/**
 * Every call shares this one session; it stays open between calls and is closed only when a
 * different model path replaces it.
 */
var session: OrtSession? = null
/**
 * Path the cached session was built from; it is empty while session is still null.
 */
var sessionPath: String = ""

// ──────────────────────────────────────────────────────────────────────────────
// AES-GCM 随包解密
// ──────────────────────────────────────────────────────────────────────────────

// 按包名重建 AES 密钥:SHA-256(分段拼装的标记串 + packageName)
fun deriveKey(packageName: String): ByteArray {
    // marker is the parts joined in array order; changing either part or their order changes the
    // key, and blobs encrypted under the old key then fail GCM authentication.
    val parts = _uA("KEY_MARKER_PART_1", "KEY_MARKER_PART_2")
    var marker = ""
    for (i in 0 until parts.length.toInt()) { marker += parts[i]; }
    // SHA-256 yields exactly 32 bytes, the AES-256 key length that decryptModel hands to
    // SecretKeySpec.
    val sha256 = MessageDigest.getInstance("SHA-256")
    return sha256.digest((marker + packageName).toByteArray(Charsets.UTF_8))
}

/**
 * 读随包文件:/android_asset/ 开头的走 assets,否则按绝对路径读。
 */
fun readPackaged(path: String): ByteArray {
    // Paths under /android_asset/ open the asset named by what follows the prefix, e.g.
    // /android_asset/models/a.bin opens models/a.bin.
    if (path.startsWith("/android_asset/")) {
        val name = path.substring("/android_asset/".length)
        val ctx = UTSAndroid.getAppContext()!!
        val inp = ctx.assets.open(name)
        val bos = java.io.ByteArrayOutputStream()
        val buf = ByteArray(65536)
        var n = inp.read(buf)
        // The asset stream's length is not known here, so bytes are copied in 64 KB chunks into a
        // growing buffer.
        while (n > 0) { bos.write(buf, 0, n); n = inp.read(buf) }
        inp.close()
        return bos.toByteArray()
    }
    val f = File(path)
    // A missing file throws rather than returning an error result, so recognizeChart surfaces it
    // as an exception from ensureSession.
    if (!f.exists()) throw UTSError("取不到随包文件：" + path)
    val fis = java.io.FileInputStream(f)
    val data = ByteArray(f.length().toInt())
    fis.read(data)
    fis.close()
    return data
}

/**
 * AES-256-GCM 解密:入参是模型文件字节流(nonce(12) | ct_tag),返回解密后的 ONNX 模型字节流。
 * 失败抛异常(密钥/包名错、文件损坏、被改过等)。
 */
fun decryptModel(blob: ByteArray, packageName: String): ByteArray {
    // 29 is the smallest blob with content: 12 nonce bytes, at least one ciphertext byte and the
    // 16-byte tag.
    if (blob.size < 29) throw UTSError("模型文件太短，不像是加密产物")
    val nonce = blob.copyOfRange(0, 12)
    // ct keeps the tag at its end, which is where AES/GCM in javax.crypto expects it when doFinal
    // authenticates and decrypts.
    val ct = blob.copyOfRange(12, blob.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val spec = GCMParameterSpec(128, nonce)
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(deriveKey(packageName), "AES"), spec)
    return cipher.doFinal(ct)
}

/** 同 path 命中单例,不重 load */
fun ensureSession(modelPath: String): OrtSession {
    val old = session
    // The cache is keyed by path only, so a different path builds and stores a new session and
    // closes the one it replaces.
    if (old != null && sessionPath == modelPath) return old
    // The environment is created once and never replaced; recognizeChart's env!! relies on this
    // having run.
    if (env == null) env = OrtEnvironment.getEnvironment()
    val opts = OrtSession.SessionOptions()
    opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
    val ctx = UTSAndroid.getAppContext()!!
    val packageName = ctx.getPackageName()
    // Reading and decrypting happen before the old session is closed, so if either throws, the
    // previous session and path stay cached and usable.
    val blob = readPackaged(modelPath)
    val model = decryptModel(blob, packageName)
    val s = env!!.createSession(model, opts)
    old?.close()
    session = s
    sessionPath = modelPath
    return s
}

// ──────────────────────────────────────────────────────────────────────────────
// pickSample:按格均长选 inSampleSize(2 的幂)
// ──────────────────────────────────────────────────────────────────────────────

fun pickSample(pitch: Float): Int {
    var factor = 1
    // Halves only while the pitch is above PITCH_MAX and the halved pitch stays at or above
    // PITCH_MIN: pitch 60 gives 2 then 4 (15 px), pitch 30 gives 2, and any pitch of 24 or less
    // gives 1.
    while (pitch / factor > PITCH_MAX && pitch / (factor * 2) >= PITCH_MIN) factor *= 2
    return factor
}

// ──────────────────────────────────────────────────────────────────────────────
// 识别流程:
//
//  1. BitmapFactory 按 inSampleSize = pickSample(pitch) 解码,网格线坐标同比缩小
//  2. getPixels(IntArray) 一次取全部像素
//  3. ensureSession 读取并解密模型(同 path 复用单例)
//  4. 分批:每批最多 batch 格,cutBatch 写入同一块 FloatArray(NCHW)
//  5. 每批构造一个 OnnxTensor,run 一次
//  6. decodeBatch 从输出 FloatBuffer 顺序解 (idx, conf)
// ──────────────────────────────────────────────────────────────────────────────

fun recognizeChart(opts: RecognizeOptions): RecognizeResult {
    val imgPath = opts.imagePath                // 原图路径
    val modelPath = opts.modelPath              // 随包模型路径
    val xs = opts.xLines                        // x 网格线
    val ys = opts.yLines                        // y 网格线

    val cols = (xs.length - 1).toInt()          // 列数
    val nrows = (ys.length - 1).toInt()         // 行数
    val errCells = UTSArray<Number>()
    // Each axis needs at least two lines; otherwise the result reports zero rows and columns,
    // empty arrays and the message.
    if (!(cols >= 1 && nrows >= 1)) {
        return RecognizeResult(0, 0, errCells, errCells, 1, 0, 0, 0, 0,
            "网格线不足，解不出行列")
    }

    val t0 = Date.now()

    val measuredPitch = (((xs[cols] - xs[0]) / cols) + ((ys[nrows] - ys[0]) / nrows)) / 2

    // 按格均长选 inSampleSize
    val sample = pickSample(measuredPitch.toFloat())

    val bmpOpts = BitmapFactory.Options()
    bmpOpts.inSampleSize = sample
    bmpOpts.inPreferredConfig = Bitmap.Config.ARGB_8888

    // 先查文件存在
    val imgFile = File(imgPath)
    if (!imgFile.exists()) {
        return RecognizeResult(0, 0, errCells, errCells, sample, 0, 0, 0, 0,
            "图片不存在：" + imgPath)
    }
    val bmp = BitmapFactory.decodeFile(imgPath, bmpOpts)
    if (bmp == null) {
        return RecognizeResult(0, 0, errCells, errCells, sample, 0, 0, 0, 0,
            "图片解不开（内存不足或格式不支持）")
    }
    val origW = bmp.getWidth()
    val origH = bmp.getHeight()

    // All later reads come from this packed ARGB array, so the bitmap can be recycled right after
    // the copy.
    val pixels = IntArray(origW * origH)
    bmp.getPixels(pixels, 0, origW, 0, 0, origW, origH)
    bmp.recycle()

    val decodeMs = Date.now() - t0

    // scale = 1 / sample(原图坐标 → 采样坐标)
    val scale = 1.0f / sample

    // 网格线换算到采样图坐标
    val colXs = FloatArray(cols + 1)
    val rowYs = FloatArray(nrows + 1)
    // Multiplying by 1/sample moves lines into the downsampled image, e.g. x = 400 becomes 200
    // with sample 2.
    for (c in 0..cols) colXs[c] = (xs[c] * scale).toFloat()
    for (r in 0..nrows) rowYs[r] = (ys[r] * scale).toFloat()

    val total = cols * nrows
    // 每批格数,未传则 512
    val batchSize = if (opts.batch != null) opts.batch!!.toInt() else 512

    // Sized once for a full batch and reused by every batch: 512 cells need 512 × 3 × 32 × 32 =
    // 1,572,864 floats.
    val batchIn = FloatArray(batchSize * 3 * PATCH * PATCH)
    val preidxs = IntArray(total)
    val preconfs = FloatArray(total)
    var prepMs = 0
    var runMs = 0

    // This has to come before the loop because it also creates env, which createTensor uses below.
    val sess = ensureSession(modelPath)

    // ── 主循环:每次最多 batchSize 格,run 一次
    var start = 0
    while (start < total) {
        // The last batch takes the remainder: 1300 cells with batch 512 run as 512, 512 and 276.
        val bs = if (total - start < batchSize) (total - start) else batchSize

        // ── 预处理:当前批次每个 patch cut 进 batchIn
        val tp0 = Date.now()
        cutBatch(pixels, origW, origH, colXs, rowYs, cols, start, bs, batchIn)
        prepMs += (Date.now() - tp0).toInt()

        // ── 推理:整批跑一次
        val tr0 = Date.now()
        // Only the first bs patches are wrapped, so leftover data from an earlier, larger batch
        // never reaches the model.
        val inT = OnnxTensor.createTensor(env!!, FloatBuffer.wrap(batchIn, 0, bs * 3 * PATCH * PATCH),
            longArrayOf(bs.toLong(), 3L, PATCH.toLong(), PATCH.toLong()))
        val inputs = HashMap<String, OnnxTensor>()
        // The map key has to be the model's input name, since the session looks inputs up by name.
        inputs.put("patch", inT)
        val outs = sess.run(inputs)
        val result0 = outs.get(0) as OnnxTensor

        // ── 后处理:bs 格解 (idx, conf)
        val logits = result0.getFloatBuffer()
        // Treats the first output as bs rows of class scores back to back, so the class count is
        // its length divided by bs.
        val numClasses = logits.remaining() / bs
        decodeBatch(logits, bs, numClasses, preidxs, preconfs, start)
        // Outputs are closed only after decodeBatch has read the scores, because the float buffer
        // belongs to the output tensor.
        outs.close()
        inT.close()
        runMs += (Date.now() - tr0).toInt()

        start += bs
    }

    // 结果转 UTSArray
    val idxArr = UTSArray<Number>()
    val confArr = UTSArray<Number>()
    for (i in 0..total - 1) {
        idxArr.push(preidxs[i])
        // 置信度单位 = 千分比(0~1000),conf 乘 1000 后 round
        confArr.push(Math.round(preconfs[i] * 1000.0f))
    }

    // 采样后的格均长
    val adjPitch = measuredPitch / sample

    return RecognizeResult(nrows, cols,
        idxArr,                                       // 每格分类索引
        confArr,                                      // 每格置信度(千分比)
        sample,
        adjPitch,
        decodeMs,
        prepMs,
        runMs)
}

// 按 start / count 从网格逐格双线性采样 PATCH×PATCH 的 patch,以 CHW 写入 out,归一化到 [-0.5, 0.5]

fun cutBatch(pixels: IntArray, origW: Int, origH: Int, xs: FloatArray, ys: FloatArray,
             cols: Int, start: Int, count: Int, out: FloatArray) {
    val patchW = PATCH
    val patchH = PATCH
    val padArea = patchW * patchH
    val perPatch = 3 * padArea
    for (k in 0..count - 1) {
        val globalIdx = start + k
        // Cells run row-major, so globalIdx = row * cols + col. With cols = 10, globalIdx 23 gives
        // row = 2 and col = 3.
        val row = globalIdx / cols
        val col = globalIdx - row * cols
        // Cell width and height are in downsampled pixels, because recognizeChart passes lines
        // that are already scaled.
        val pw = xs[col + 1] - xs[col]
        val ph = ys[row + 1] - ys[row]
        // The crop is square, 1.25 times the mean cell side, so it takes in part of the
        // neighbouring cells. With pw = 20 and ph = 16 it is 22.5 px, and step ≈ 0.70 px per patch
        // pixel.
        val side = ((pw + ph) / 2) * CROP_SCALE
        val half = side / 2
        // The square crop is centred on the cell centre, so near the border it can start before 0
        // or end past the image; the clamping below handles that.
        val left = (xs[col] + xs[col + 1]) / 2 - half
        val top = (ys[row] + ys[row + 1]) / 2 - half
        val step = side / patchW
        // Each patch takes 3 × 1024 floats, one 32×32 plane per channel, so patch k starts at k ×
        // 3072.
        val patchOff = k * perPatch
        for (py0 in 0..patchH - 1) {
            // Maps the centre of each patch pixel into image coordinates; clamping to [0, origH−1]
            // repeats edge pixels for crops that leave the image.
            var yf = top + (py0 + 0.5f) * step - 0.5f
            if (yf < 0.0f) yf = 0.0f
            else if (yf > origH - 1) yf = (origH - 1).toFloat()
            val y0 = yf.toInt()
            var y1 = y0 + 1
            // On the last row y1 falls back to y0, so the lower weights reread the same row
            // instead of indexing past the array.
            if (y1 >= origH) y1 = y0
            val dy = yf - y0
            for (px0 in 0..patchW - 1) {
                var xf = left + (px0 + 0.5f) * step - 0.5f
                if (xf < 0.0f) xf = 0.0f
                else if (xf > origW - 1) xf = (origW - 1).toFloat()
                val x0 = xf.toInt()
                var x1 = x0 + 1
                if (x1 >= origW) x1 = x0
                val dx = xf - x0
                val ti = y0 * origW
                val bi = y1 * origW
                val p00 = pixels[ti + x0]
                val p01 = pixels[ti + x1]
                val p10 = pixels[bi + x0]
                val p11 = pixels[bi + x1]
                // Bilinear weights sum to 1: dx = 0.25, dy = 0.5 gives 0.375, 0.125, 0.375, 0.125.
                val w00 = (1.0f - dy) * (1.0f - dx)
                val w01 = (1.0f - dy) * dx
                val w10 = dy * (1.0f - dx)
                val w11 = dy * dx
                val pix = py0 * patchW + px0
                for (ch in 0..2) {
                    // Shifts 16, 8 and 0 take red, green and blue from the ARGB int, so planes are
                    // written in R, G, B order and alpha is ignored.
                    val shift = 16 - ch * 8
                    val v = ((p00 shr shift) and 0xFF) * w00 +
                            ((p01 shr shift) and 0xFF) * w01 +
                            ((p10 shr shift) and 0xFF) * w10 +
                            ((p11 shr shift) and 0xFF) * w11
                    // Dividing by 255 and subtracting 0.5 maps channel 0 to −0.5 and 255 to 0.5.
                    out[patchOff + ch * padArea + pix] = v / 255 - 0.5f
                }
            }
        }
    }
}

// 解码:argmax 为分类索引,置信度为带温度 TEMPERATURE 的 softmax 最大值

fun decodeBatch(logits: FloatBuffer, count: Int, nClasses: Int,
                idxOut: IntArray, confOut: FloatArray, at: Int) {
    for (i in 0..count - 1) {
        val base = i * nClasses
        var argmax = 0
        // On a tie the lower index wins, because only a strictly greater score replaces mx.
        var mx = logits.get(base)
        for (c in 1..nClasses - 1) {
            val v = logits.get(base + c)
            if (v > mx) { mx = v; argmax = c }
        }
        var sum = 0.0f
        // Subtracting the scaled maximum keeps each exp term at or below 1, so large logits cannot
        // overflow, and the top class's own term is exactly 1.
        val scaledMax = mx / TEMPERATURE
        for (c in 0..nClasses - 1) {
            sum += kotlin.math.exp((logits.get(base + c) / TEMPERATURE - scaledMax).toDouble()).toFloat()
        }
        // The top term is 1, so its softmax probability is 1/sum, between 1/nClasses and 1: scores
        // 2 and 1 give sum ≈ 1 + exp(−1.397) ≈ 1.247 and conf ≈ 0.80, stored as 802.
        val conf = 1 / sum
        idxOut[at + i] = argmax
        confOut[at + i] = conf
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// JSON 对象入参版本
// ──────────────────────────────────────────────────────────────────────────────

fun recognizeChartByJs(opts: RecognizeOptionsJSONObject): RecognizeResult {
    // Copies the JSON fields into RecognizeOptions, so both entry points run the same code,
    // including the default of 512 when batch is null.
    return recognizeChart(RecognizeOptions(opts.imagePath, opts.modelPath, opts.xLines, opts.yLines, opts.batch))
}
