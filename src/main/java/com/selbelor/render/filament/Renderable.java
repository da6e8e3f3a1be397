/*
 * Contract for a scene object with an int id whose material can be swapped, set with uniforms and
 * released.
 */
package com.selbelor.render.filament;

import android.content.res.AssetManager;

import com.selbelor.uniform.Uniform;

import java.util.List;

public interface Renderable {
    int getId();

    void changeMaterialType(AssetManager assets, int type);

    void updateParameters(List<? extends Uniform<?>> uniforms);

    void release();
}
