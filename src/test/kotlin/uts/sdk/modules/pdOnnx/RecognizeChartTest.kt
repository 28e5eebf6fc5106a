/*
 * Checks chart recognition end to end with the packaged encrypted model on a generated 2×3 chart,
 * then tests the helpers on their own. Every successful call, typed or through the JSON options,
 * is checked by assertRecognized against the codes drawn into the image. A bad grid or image comes
 * back in the result's error field, while a bad, missing or wrongly keyed model throws. The
 * remaining tests pin down pickSample, decodeBatch's argmax and confidence, and the session cache
 * in ensureSession.
 */
package uts.sdk.modules.pdOnnx

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import java.awt.image.BufferedImage
import java.io.File
import java.nio.FloatBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class RecognizeChartTest {
    @get:Rule val tmp = TemporaryFolder()

    private val asset = "/android_asset/chart_model.enc"
    // The shipped model's palette (README.md), code -> RGB.
    private val palette = intArrayOf(0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00)
    /**
     * Each code picks the cell's colour from palette and is the code the model must return for
     * that cell.
     */
    private val drawn = listOf(2, 3, 4, 5, 1, 0)          // 2 rows × 3 columns, row-major
    /**
     * The getters build a fresh array on each use, and these lines frame 20-pixel cells over the
     * 60×40 image.
     */
    private val xs: UTSArray<Number> get() = _uA(0, 20, 40, 60)
    private val ys: UTSArray<Number> get() = _uA(0, 20, 40)

    private fun chart(): String {
        val img = BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB)
        // The cell index is (y / 20) * 3 + x / 20, so pixel (45, 25) falls in row 1, column 2,
        // index 5, and gets code 0.
        for (y in 0 until 40) for (x in 0 until 60) img.setRGB(x, y, palette[drawn[(y / 20) * 3 + x / 20]])
        val f = tmp.newFile("chart.png")
        ImageIO.write(img, "png", f)
        return f.path
    }

    private fun assertRecognized(r: RecognizeResult) {
        assertNull(r.error)
        assertEquals(2, r.rows.toInt())
        assertEquals(3, r.cols.toInt())
        assertEquals(1, r.sample.toInt())
        assertEquals(drawn, r.codes.map { it.toInt() })
        // Every confidence must lie in 501..1000, and on failure the message prints the whole
        // list.
        assertTrue(r.conf.toString(), r.conf.all { it.toInt() in 501..1000 })
    }

    private fun modelFile(bytes: ByteArray): String {
        val f = tmp.newFile()
        f.writeBytes(bytes)
        return f.path
    }

    /**
     * Writes the 12-byte nonce followed by the GCM ciphertext and tag, under the key deriveKey
     * gives for packageName; recognizeChart accepts this layout when the package is the app's own.
     */
    private fun encryptFor(packageName: String, model: ByteArray): ByteArray {
        val nonce = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(deriveKey(packageName), "AES"), GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(model)
    }

    @Test
    fun recognizesEachCellWithTheShippedModelInSeveralBatches() {
        assertRecognized(recognizeChart(RecognizeOptions(chart(), asset, xs, ys, 4)))
    }

    @Test
    fun recognizesThroughTheJsonOptions() {
        val opts = RecognizeOptionsJSONObject()
        opts.imagePath = chart()
        opts.modelPath = asset
        opts.xLines = xs
        opts.yLines = ys
        opts.batch = 4
        assertRecognized(recognizeChartByJs(opts))
    }

    @Test
    fun badGridOrImageGivesAnErrorResult() {
        // Makes the shadowed decoder reject data that is not an image, so the text file below
        // fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val oneLine = recognizeChart(RecognizeOptions(chart(), asset, _uA(0), ys))
        assertTrue(oneLine.error!!.startsWith("网格线不足"))
        val missing = File(tmp.root, "none.png").path
        assertEquals("图片不存在：$missing", recognizeChart(RecognizeOptions(missing, asset, xs, ys)).error)
        val text = modelFile("not an image".toByteArray())
        assertTrue(recognizeChart(RecognizeOptions(text, asset, xs, ys)).error!!.startsWith("图片解不开"))
    }

    @Test
    fun badModelThrowsAndAnAbsoluteModelPathWorks() {
        val image = chart()
        val model = decryptModel(readPackaged(asset), "com.zalvolio.pingdou")
        // These three models must throw: 28 zero bytes, a missing file, and the real model
        // encrypted for another package.
        for (path in listOf(modelFile(ByteArray(28)), File(tmp.root, "none.enc").path,
                modelFile(encryptFor("com.example.other", model)))) {
            assertThrows(path, Exception::class.java) { recognizeChart(RecognizeOptions(image, path, xs, ys)) }
        }
        assertRecognized(recognizeChart(RecognizeOptions(image, modelFile(encryptFor("com.zalvolio.pingdou", model)), xs, ys)))
    }

    @Test
    fun pickSampleKeepsTheSampledPitchInRange() {
        // Each pitch divided by its sample gives 15, 15 and 5.
        assertEquals(4, pickSample(60f))
        assertEquals(2, pickSample(30f))
        assertEquals(1, pickSample(5f))
    }

    @Test
    fun decodeBatchTakesArgmaxAndTemperedSoftmaxMax() {
        // These are two rows of three logits written from slot 1, so slot 0 keeps -1; the row [1,
        // 3, 2] picks class 1 and the row [5, 0, 0] picks class 0.
        val logits = floatArrayOf(1f, 3f, 2f, 5f, 0f, 0f)
        val idx = IntArray(3) { -1 }
        val conf = FloatArray(3)
        decodeBatch(FloatBuffer.wrap(logits), 2, 3, idx, conf, 1)
        assertEquals(listOf(-1, 1, 0), idx.toList())
        val expected = 1 / (kotlin.math.exp(-2 / TEMPERATURE) + 1 + kotlin.math.exp(-1 / TEMPERATURE))
        assertEquals(expected, conf[1], 1e-6f)
        assertEquals(1 / (1 + 2 * kotlin.math.exp(-5 / TEMPERATURE)), conf[2], 1e-6f)
    }

    @Test
    fun ensureSessionReusesOnlyForTheSamePath() {
        val first = ensureSession(asset)
        assertSame(first, ensureSession(asset))
        val other = ensureSession(modelFile(readPackaged(asset)))
        assertNotSame(first, other)
        // The replaced session is closed, not left holding its native model.
        assertThrows(IllegalStateException::class.java) { first.inputNames }
        // Going back to the asset path opens a new session instead of returning the closed first
        // one.
        assertNotSame(other, ensureSession(asset))
    }
}
