/*
 * Checks that a second setParameters call merges with the first by uniform name rather than
 * replacing the whole list: two uniforms remain, textureSize first, and clickCoord takes the later
 * value.
 */
package com.selbelor.render.filter;

import static org.junit.Assert.assertEquals;

import android.renderscript.Float2;

import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.Uniform;

import java.util.List;

import org.junit.Test;

public class BokehFilterTest {

    @Test
    public void setParametersReplacesUniformsOfTheSameName() {
        BokehFilter filter = new BokehFilter();
        filter.setParameters(BokehFilter.createParameters(null, new Float2(640f, 480f), new Float2(0.25f, 0.75f)));
        // The texture size is null here, yet the test expects textureSize still to be listed from
        // the first call.
        filter.setParameters(BokehFilter.createParameters(null, null, new Float2(0.5f, 0.5f)));

        List<? extends Uniform<?>> parameters = filter.getParameters();
        assertEquals(2, parameters.size());
        assertEquals("textureSize", parameters.get(0).getName());
        Float2Uniform click = (Float2Uniform) parameters.get(1);
        assertEquals("clickCoord", click.getName());
        // The x of 0.5 comes from this second call, not the 0.25 set first.
        assertEquals(0.5f, click.value.x, 0f);
    }
}
