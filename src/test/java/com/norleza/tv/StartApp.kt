package com.norleza.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start example: Robolectric plays the device. It launches the manifest's launcher
 * activity as a TV would, follows the app to the screen it reaches, and prints each screen's
 * visible texts and renders it to target/screens/<n>-<Activity>.png. Run with the stub servers up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class StartApp {
    @Test fun start() {
        val ctx = TestSupport.context
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val launcher = ctx.packageManager.queryIntentActivities(main, 0).first().activityInfo
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java, main.setClassName(ctx, launcher.name)).setup().get()
        show(1, screen)
        screen = TestSupport.launch(TestSupport.nextStarted())
        TestSupport.settle()
        show(2, screen)
    }

    private fun show(n: Int, activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name ==")
        TestSupport.texts(activity).forEach { println("  $it") }
        val root = activity.window.decorView
        val w = activity.resources.displayMetrics.widthPixels
        val h = activity.resources.displayMetrics.heightPixels
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screens/$n-$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> ${out.path}")
    }
}
