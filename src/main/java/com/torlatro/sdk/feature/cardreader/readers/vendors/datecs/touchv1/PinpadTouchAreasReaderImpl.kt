/*
 * Reads pinpad touch rectangles from an XML resource whose ID is stored in the metadata bundle. A
 * lazy token sequence keeps only start tags. A viewport tag sets two scale factors held in local
 * variables, and each later area tag becomes a Rect grown or shrunk around its center by those
 * factors. Tags are handled in document order, so a viewport only affects the areas after it. A
 * missing ID, or a resource, XML or IO error, gives an empty list.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import com.torlatro.sdk.commons.util.Log
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class PinpadTouchAreasReaderImpl(
    private val displayMetrics: DisplayMetrics,
    private val metaData: Bundle,
    private val xmlFetcher: (resourceId: Int) -> XmlResourceParser,
) : PinpadTouchAreasReader {

    override fun read(): List<Rect> {
        // A missing key returns -1, which means no touch areas are configured.
        val touchAreasXmlResId = metaData.getInt("com.torlatro.sdk.feature.cardreader.sdk.touch_areas", -1)
        if (touchAreasXmlResId == -1) {
            return emptyList()
        }

        try {
            val parser = xmlFetcher(touchAreasXmlResId)

            // These stay 1 when no usable viewport comes before an area, so such areas keep their
            // XML size.
            var scaleToFullScreenWidth = 1f
            var scaleToFullScreenHeight = 1f

            return generateSequence {
                when (val type = parser.nextToken()) {
                    XmlPullParser.END_DOCUMENT -> null
                    else -> type to parser
                }
            }
                .mapNotNull { (type, parser) ->
                    when (type) {
                        // The same parser object is passed along, and its attributes are read
                        // while it still sits on this tag. That only works because each element
                        // passes through every step before the next token is pulled.
                        XmlPullParser.START_TAG -> parser.name to parser
                        else -> null
                    }
                }
                .filter {
                    val (tag) = it
                    when (tag) {
                        "viewport" -> {
                            val viewportWidth = parser.getAttributeIntValue(null, "width", -1)
                            val viewportHeight = parser.getAttributeIntValue(null, "height", -1)

                            // Example: a display 1080 pixels wide with a viewport width of 720
                            // gives a width scale of 1.5.
                            if (viewportWidth != -1 && viewportHeight != -1) {
                                scaleToFullScreenWidth = 1f * displayMetrics.widthPixels / viewportWidth
                                scaleToFullScreenHeight = 1f * displayMetrics.heightPixels / viewportHeight
                            }
                        }
                    }
                    tag == "area"
                }
                .mapNotNull {
                    val (_, parser) = it

                    val areaLeft = parser.getAttributeIntValue(null, "left", -1)
                    val areaRight = parser.getAttributeIntValue(null, "right", -1)
                    val areaTop = parser.getAttributeIntValue(null, "top", -1)
                    val areaBottom = parser.getAttributeIntValue(null, "bottom", -1)

                    // Missing attributes read as -1 and fail this check, which drops the area;
                    // zero-size areas pass.
                    if (areaLeft >= 0 && areaRight >= areaLeft && areaTop >= 0 && areaBottom >= areaTop) {
                        val width = areaRight - areaLeft
                        val height = areaBottom - areaTop

                        val widthScaleDif = (scaleToFullScreenWidth * width).toInt() - width
                        val heightScaleDif = (scaleToFullScreenHeight * height).toInt() - height

                        // Example: left 100, right 200 and scale 1.5 give 150 - 100 = 50 and an
                        // offset of 25, so the Rect spans 75 to 225. Left and top are not
                        // multiplied by the scale, and an odd difference loses a pixel to integer
                        // division.
                        val widthOffset = widthScaleDif / 2
                        val heightOffset = heightScaleDif / 2

                        Rect(areaLeft - widthOffset, areaTop - heightOffset, areaRight + widthOffset, areaBottom + heightOffset)
                    } else {
                        null
                    }
                }
                .toList()
        } catch (e: Resources.NotFoundException) {
            Log["AreasReader"].e("Error parsing touch areas metadata", e)
        } catch (e: XmlPullParserException) {
            Log["AreasReader"].e("Error parsing touch areas metadata", e)
        } catch (e: IOException) {
            Log["AreasReader"].e("Error parsing touch areas metadata", e)
        }

        // Reached only after one of the caught exceptions; any other exception propagates.
        return emptyList()
    }
}
