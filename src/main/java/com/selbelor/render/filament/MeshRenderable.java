/*
 * Wraps one Filament entity that draws a triangle mesh with a textured material, and owns the
 * engine resources behind it. The Builder loads a compiled material chosen by a numeric type and
 * uploads a bitmap as the "baseColor" texture with mipmaps. The caller assigns the public
 * indexBuffer and vertexBuffer, then calls build to create the entity and renderable. Afterwards
 * changeMaterialType swaps the material while keeping the base texture, and updateParameters
 * pushes uniform values into the material on primitive slot 0. release destroys everything and
 * nulls every reference, so a second call destroys nothing.
 */
package com.selbelor.render.filament;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.IndexBuffer;
import com.google.android.filament.Material;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import com.google.android.filament.Texture;
import com.google.android.filament.TextureSampler;
import com.google.android.filament.VertexBuffer;
import com.google.android.filament.android.TextureHelper;
import com.selbelor.render.util.BufferUtils;
import com.selbelor.uniform.BitmapUniform;
import com.selbelor.uniform.Float2Uniform;
import com.selbelor.uniform.Float3Uniform;
import com.selbelor.uniform.FloatUniform;
import com.selbelor.uniform.IntegerUniform;
import com.selbelor.uniform.Uniform;

import timber.log.Timber;

import java.nio.ByteBuffer;
import java.util.List;

public final class MeshRenderable implements Renderable {
    /**
     * Entity handle that getId returns; RenderableManager lookups use it to reach this object's
     * renderable.
     */
    public final int entity;
    private Engine engine;
    private MaterialInstance materialInstance;
    private IndexBuffer indexBuffer;
    private VertexBuffer vertexBuffer;
    private Texture baseColorTexture;
    /**
     * Texture made from the most recent BitmapUniform; each new one replaces it and the previous
     * texture is destroyed.
     */
    private Texture bitmapTexture;
    /**
     * Type of the material currently loaded, compared in changeMaterialType to skip a reload when
     * nothing changes.
     */
    private int materialType;

    public MeshRenderable(
            int entity,
            Engine engine,
            MaterialInstance materialInstance,
            IndexBuffer indexBuffer,
            VertexBuffer vertexBuffer,
            Texture baseColorTexture,
            int currentFilterType) {
        this.entity = entity;
        this.engine = engine;
        this.materialInstance = materialInstance;
        this.indexBuffer = indexBuffer;
        this.vertexBuffer = vertexBuffer;
        this.baseColorTexture = baseColorTexture;
        this.materialType = currentFilterType;
    }

    /**
     * Reads the .filamat payload chosen by getMaterialPath and builds a Material from it. It logs
     * and returns null when the asset cannot be read. The payload size is buffer.remaining(), so
     * the buffer is expected to be positioned at its start.
     */
    static Material loadMaterial(AssetManager assets, Engine engine, int type) {
        final ByteBuffer buffer = BufferUtils.loadAsset(assets, getMaterialPath(type));
        if (buffer == null) {
            Timber.e(new Exception("loadMaterial failed"));
            return null;
        }
        return new Material.Builder().payload(buffer, buffer.remaining()).build(engine);
    }

    /**
     * Maps types 1 through 16 to material assets. Any other value is logged and falls back to the
     * type-1 asset, so type 0 or 17 both load "materials/lucid.filamat".
     */
    private static String getMaterialPath(int materialType) {
        switch (materialType) {
            case 1:
                return "materials/lucid.filamat";

            case 2:
                return "materials/plane_img.filamat";

            case 3:
                return "materials/lookup.filamat";

            case 4:
                return "materials/monochrome.filamat";

            case 5:
                return "materials/solarize.filamat";

            case 6:
                return "materials/whiteBalance.filamat";

            case 7:
                return "materials/zoomBlur.filamat";

            case 8:
                return "materials/vibrance.filamat";
            case 9:
                return "materials/vignette.filamat";
            case 10:
                return "materials/swirlDistortion.filamat";

            case 11:
                return "materials/saturation.filamat";

            case 12:
                return "materials/posterize.filamat";
            case 13:
                return "materials/pixelation.filamat";
            case 14:
                return "materials/luminanceThreshold.filamat";
            case 15:
                return "materials/kuwahara.filamat";
            case 16:
                return "materials/bokeh.filamat";
            default:
                Timber.d("getMaterialPath failed: unknown type %d", materialType);
                return "materials/lucid.filamat";
        }
    }

    /**
     * Sets each uniform on the material according to its concrete class. A null or empty list
     * returns at once. A null element fails every instanceof test and is only logged, and so is a
     * subclass not handled here. Vector uniforms are packed into a float array with count 1,
     * meaning a single FLOAT2 or FLOAT3 element.
     */
    private void applyParameters(MaterialInstance mi, List<? extends Uniform<?>> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            Timber.d("updateMaterialParameters: no parameters");
            return;
        }
        for (Uniform<?> parameter : parameters) {
            Timber.d("Update filter parameter: %s", parameter == null ? "null" : parameter.getName());
            if (parameter instanceof FloatUniform) {
                FloatUniform f = (FloatUniform) parameter;
                mi.setParameter(f.name, f.value);
            } else if (parameter instanceof IntegerUniform) {
                IntegerUniform t = (IntegerUniform) parameter;
                mi.setParameter(t.name, t.value);
            } else if (parameter instanceof Float2Uniform) {
                Float2Uniform t = (Float2Uniform) parameter;
                mi.setParameter(t.name, MaterialInstance.FloatElement.FLOAT2, new float[]{t.value.x, t.value.y}, 0, 1);
            } else if (parameter instanceof Float3Uniform) {
                Float3Uniform t = (Float3Uniform) parameter;
                mi.setParameter(t.name, MaterialInstance.FloatElement.FLOAT3, new float[]{t.value.x, t.value.y, t.value.z}, 0, 1);
            } else if (parameter instanceof BitmapUniform) {
                BitmapUniform bitmapUniform = (BitmapUniform) parameter;
                Bitmap input = bitmapUniform.bitmap;
                // The old texture is kept until the new one is bound, so the material instance
                // never points at a destroyed texture.
                final Texture oldBitmapTexture = bitmapTexture;
                // Uses RGBA8, unlike the SRGB8_A8 base color texture, so sampled values are not
                // sRGB-decoded.
                bitmapTexture = new Texture.Builder()
                        .width(input.getWidth())
                        .height(input.getHeight())
                        .format(Texture.InternalFormat.RGBA8)
                        .sampler(Texture.Sampler.SAMPLER_2D)
                        .levels(0xff)
                        .build(engine);// must be called after configuring the texture
                // Only level 0 is uploaded from the bitmap; generateMipmaps then fills the
                // remaining levels requested by levels(0xff).
                TextureHelper.setBitmap(engine, bitmapTexture, 0, input);
                bitmapTexture.generateMipmaps(engine);
                materialInstance.setParameter(bitmapUniform.name, bitmapTexture, new TextureSampler());
                if (oldBitmapTexture != null) {
                    engine.destroyTexture(oldBitmapTexture);
                }
            }
        }
    }

    @Override
    public int getId() {
        return entity;
    }

    @Override
    public void changeMaterialType(AssetManager assets, int type){
        // Same type means same material, so the reload and the destroy steps are skipped.
        if (this.materialType == type) {
            Timber.d("changeMaterialType the same type");
            return;
        }
        // A fresh instance has none of the old instance's parameters, so baseColor is bound again
        // here. Uniforms set earlier through updateParameters are not copied and must be applied
        // again.
        final MaterialInstance materialInstance = loadMaterial(assets, engine, type).createInstance();
        materialInstance.setParameter("baseColor", baseColorTexture, new TextureSampler());
        RenderableManager rm = engine.getRenderableManager();
        // The renderable is pointed at the new instance before the old one is destroyed, so it
        // never refers to a freed instance.
        rm.setMaterialInstanceAt(rm.getInstance(entity), 0, materialInstance);

        // release resource
        final Material oldMaterial = this.materialInstance.getMaterial();
        engine.destroyMaterialInstance(this.materialInstance);
        engine.destroyMaterial(oldMaterial);

        this.materialInstance = materialInstance;
        this.materialType = type;
    }

    @Override
    public void updateParameters(List<? extends Uniform<?>> parameters) {
        RenderableManager rm = engine.getRenderableManager();
        // Reads whatever instance is bound to primitive 0 on the entity; after changeMaterialType
        // this is the same object as the field.
        final MaterialInstance mi = rm.getMaterialInstanceAt(rm.getInstance(entity), 0);
        applyParameters(mi, parameters);
    }

    @Override
    public void release() {
        // When the engine is null or no longer valid, no native resource is destroyed and the
        // references are simply dropped below.
        if (engine != null && engine.isValid() ) {
            if (materialInstance != null) {
                final Material material = materialInstance.getMaterial();
                engine.destroyMaterialInstance(materialInstance);
                engine.destroyMaterial(material);
            }
            if (indexBuffer != null) {
                // The buffers are freed through the native calls, and each wrapper's native handle
                // is zeroed so it no longer refers to freed memory.
                Engine.assertDestroy(Engine.nDestroyIndexBuffer(engine.getNativeObject(), indexBuffer.getNativeObject()));
                indexBuffer.mNativeObject = 0L;
            }
            if (vertexBuffer != null) {
                Engine.assertDestroy(Engine.nDestroyVertexBuffer(engine.getNativeObject(), vertexBuffer.getNativeObject()));
                vertexBuffer.mNativeObject = 0L;
            }
            if (baseColorTexture != null) {
                engine.destroyTexture(baseColorTexture);
            }
            if (bitmapTexture != null) {
                engine.destroyTexture(bitmapTexture);
            }
        }
        engine = null;
        materialInstance = null;
        indexBuffer = null;
        vertexBuffer = null;
        baseColorTexture = null;
        bitmapTexture = null;
    }

    /**
     * Required order: configure, then assign the public indexBuffer and vertexBuffer, then build.
     * configure does not create any buffers.
     */
    public final static class Builder {
        public final Engine engine;
        private MaterialInstance materialInstance;
        public IndexBuffer indexBuffer;
        public VertexBuffer vertexBuffer;
        private Texture texture;
        private int materialType;

        public Builder(@NonNull Engine engine) {
            this.engine = engine;
        }

        /**
         * Loads the material for the given type and uploads the bitmap as an SRGB8_A8 texture with
         * a full mip chain bound to "baseColor". The log line reports the material's blending,
         * culling, depth and color-write state.
         */
        public final Builder configure(AssetManager assets, Bitmap bitmap, int type) {
            materialInstance = loadMaterial(assets, engine, type).createInstance();
            this.materialType = type;

            texture = new Texture.Builder()
                    .width(bitmap.getWidth())
                    .height(bitmap.getHeight())
                    .format(Texture.InternalFormat.SRGB8_A8)
                    .sampler(Texture.Sampler.SAMPLER_2D)
                    .levels(0xff)
                    .build(engine);// must be called after configuring the texture
            TextureHelper.setBitmap(engine, texture, 0, bitmap);
            texture.generateMipmaps(engine);
            materialInstance.setParameter("baseColor", texture, new TextureSampler());
            Timber.d("mi: BlendingMode: %d, culling: %d, depth: %b,%b,%b",
                    materialInstance.getMaterial().getBlendingMode().ordinal(), materialInstance.getMaterial().getCullingMode().ordinal(),
                    Material.nIsDepthCullingEnabled(materialInstance.getMaterial().getNativeObject()),
                    Material.nIsDepthWriteEnabled(materialInstance.getMaterial().getNativeObject()),
                    Material.nIsColorWriteEnabled(materialInstance.getMaterial().getNativeObject())
                    );
            return this;
        }

        public final MeshRenderable build() {
            final EntityManager em = EntityManager.get();
            // Create the entity
            final int entity = EntityManager.nCreate(em.mNativeObject);
            Timber.d("MeshRenderable entity = %d", entity);

            // Create the renderable
            new RenderableManager.Builder(1)
                    .boundingBox(new com.google.android.filament.Box())
                    .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertexBuffer, indexBuffer)
                    .material(0, materialInstance)
                    .build(engine, entity);
            return new MeshRenderable(entity, engine, materialInstance, indexBuffer, vertexBuffer,
                    texture, materialType);
        }
    }
}
