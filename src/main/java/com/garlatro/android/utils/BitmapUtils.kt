package com.garlatro.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

object BitmapUtils {

    /** Draws source cropped to a circle, as large as the shorter side of toTransform. */
    fun transform(source: Bitmap, toTransform: Bitmap): Bitmap {
        // A 300×200 toTransform gives a 200×200 output.
        val size = Math.min(toTransform.width, toTransform.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The shader is not scaled: source is drawn at its own size from the corner, edge pixels
        // stretched past it.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Pixels outside the circle stay transparent in the ARGB_8888 output.
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }
}
