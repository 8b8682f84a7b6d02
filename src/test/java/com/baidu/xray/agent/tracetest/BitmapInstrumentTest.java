/*
 * Decodes a 20 × 10 PNG through XrayBitmapInstrument inside a traced click. It checks that the
 * real bitmap comes back and that a bp record is made and tied to the click's ir record.
 */
package com.baidu.xray.agent.tracetest;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.instrument.XrayBitmapInstrument;
import com.baidu.xray.agent.instrument.XrayTraceInstrument;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapInstrumentTest {

    @Test
    public void decodeReturnsBitmapAndRecordsBpWithLastEvent() throws Exception {
        Records.reset();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] data = png.toByteArray();
        View button = new View(RuntimeEnvironment.getApplication());
        // The decode runs between the enter and exit of a click, so the bp record can carry that
        // event's id.
        XrayTraceInstrument.enterViewOnClick(this, button);
        Bitmap bitmap = XrayBitmapInstrument.decodeByteArray(data, 0, data.length);
        XrayTraceInstrument.exitViewOnClick();

        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
        List<JSONArray> bp = Records.await("bp", 1);
        List<JSONArray> ir = Records.await("ir", 1);
        assertEquals(1, bp.size());
        JSONArray record = bp.get(0);
        // Field 2 of the bp record matches field 0 of the click's ir record.
        assertEquals(ir.get(0).getString(0), record.getString(2));
        // 20 × 10 pixels at 4 bytes each gives 800.
        assertEquals(800, record.getInt(3));
        assertEquals(0L, record.getLong(5));
        assertEquals("decodeByteArray", record.getString(6));
        assertEquals(AgentConstants.currentPage, record.getString(7));
    }
}
