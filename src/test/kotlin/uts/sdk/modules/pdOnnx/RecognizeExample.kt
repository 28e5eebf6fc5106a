package uts.sdk.modules.pdOnnx

import android.app.Activity
import android.content.Intent
import com.zalvolio.pingdou.wxapi.WXEntryActivity
import com.zalvolio.pingdou.wxapi.WXPayEntryActivity
import io.dcloud.uts.UTSArray
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * The start: plays the host for one call, under the app's own manifest, resources and assets.
 *   mvn -q test -Dtest=RecognizeExample -Doptions='{"imagePath":"/tmp/chart.png","xLines":[0,20,40,60],"yLines":[0,20,40]}'
 * -Dtyped=true calls recognizeChart with a RecognizeOptions instead of recognizeChartByJs;
 * -Dwx=entry or -Dwx=pay opens WXEntryActivity or WXPayEntryActivity as WeChat would.
 */
@RunWith(RobolectricTestRunner::class)
class RecognizeExample {
    @Test
    fun run() {
        // Legacy graphics would otherwise decode any file; a device returns null for a non-image.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        when (System.getProperty("wx")) {
            "entry" -> return openAsWeChat(WXEntryActivity::class.java)
            "pay" -> return openAsWeChat(WXPayEntryActivity::class.java)
        }
        val json = JSONObject(System.getProperty("options") ?: "{}")
        val imagePath = json.getString("imagePath")
        val modelPath = json.optString("modelPath", "/android_asset/chart_model.enc")
        val xLines = numbers(json.getJSONArray("xLines"))
        val yLines = numbers(json.getJSONArray("yLines"))
        val batch: Number? = if (json.has("batch")) json.get("batch") as Number else null
        val result = if (System.getProperty("typed") == "true") {
            recognizeChart(RecognizeOptions(imagePath, modelPath, xLines, yLines, batch))
        } else {
            // What the JS bridge does with a page's options object.
            val opts = RecognizeOptionsJSONObject()
            opts.imagePath = imagePath
            opts.modelPath = modelPath
            opts.xLines = xLines
            opts.yLines = yLines
            opts.batch = batch
            recognizeChartByJs(opts)
        }
        println("rows=${result.rows} cols=${result.cols}")
        println("codes=${result.codes}")
        println("conf=${result.conf}")
        println("sample=${result.sample} pitch=${result.pitch}")
        println("msDecode=${result.msDecode} msCut=${result.msCut} msInfer=${result.msInfer}")
        println("error=${result.error}")
    }

    private fun numbers(arr: JSONArray): UTSArray<Number> {
        val out = UTSArray<Number>()
        for (i in 0 until arr.length()) out.push(arr.get(i) as Number)
        return out
    }

    private fun <T : Activity> openAsWeChat(cls: Class<T>) {
        val intent = Intent().setClassName("com.zalvolio.pingdou", cls.name)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        val result = when (val code = shadowOf(activity).resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> code.toString()
        }
        println("${cls.simpleName}: finished=${activity.isFinishing} result=$result")
    }
}
