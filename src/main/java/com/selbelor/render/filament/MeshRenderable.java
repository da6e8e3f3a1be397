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

/**
 * Owns one entity's engine objects: material instance, buffers and textures. release() destroys
 * all of them, so none may be shared with another renderable.
 */
public final class MeshRenderable implements Renderable {
    public final int entity;
    private Engine engine;
    private MaterialInstance materialInstance;
    private IndexBuffer indexBuffer;
    private VertexBuffer vertexBuffer;
    private Texture baseColorTexture;
    private Texture bitmapTexture;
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
     * Returns null when the material asset cannot be read; the exception is only reported, not
     * thrown.
     */
    static Material loadMaterial(AssetManager assets, Engine engine, int type) {
        final ByteBuffer buffer = BufferUtils.loadAsset(assets, getMaterialPath(type));
        if (buffer == null) {
            Timber.e(new Exception("loadMaterial failed"));
            return null;
        }
        return new Material.b_2().a(buffer, buffer.remaining()).a(engine);
    }

    /**
     * Types 1 to 16 each map to one compiled material under materials/.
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
            // Unknown types are logged and fall back to the type 1 material instead of failing.
            default:
                Timber.d("getMaterialPath failed: unknown type %d", materialType);
                return "materials/lucid.filamat";
        }
    }

    /**
     * Sets each uniform on mi by its runtime type. A null or empty list does nothing; null entries
     * and unrecognised uniform types are skipped.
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
                mi.a(f.name, f.value);
            } else if (parameter instanceof IntegerUniform) {
                IntegerUniform t = (IntegerUniform) parameter;
                mi.a(t.name, t.value);
            } else if (parameter instanceof Float2Uniform) {
                Float2Uniform t = (Float2Uniform) parameter;
                mi.a(t.name, MaterialInstance.a_2.b, new float[]{t.value.x, t.value.y});
            } else if (parameter instanceof Float3Uniform) {
                Float3Uniform t = (Float3Uniform) parameter;
                mi.a(t.name, MaterialInstance.a_2.c, new float[]{t.value.x, t.value.y, t.value.z});
            } else if (parameter instanceof BitmapUniform) {
                // Each bitmap uniform builds a new texture sized to the bitmap. Only the latest
                // one is kept in bitmapTexture, which release() destroys.
                BitmapUniform bitmapUniform = (BitmapUniform) parameter;
                Bitmap input = bitmapUniform.bitmap;
                bitmapTexture = new Texture.a_2()
                        .a(input.getWidth())
                        .b(input.getHeight())
                        .d(Texture.b_2.E)
                        .c(Texture.c.a)
                        .a()
                        .a(engine);// must be called after configuring the texture
                TextureHelper.a(engine, bitmapTexture, input);
                materialInstance.a(bitmapUniform.name, bitmapTexture, new TextureSampler());
            }
        }
    }

    @Override
    public int getId() {
        return entity;
    }

    /**
     * Swaps in a fresh instance of another material. Only baseColor is rebound; parameters set
     * earlier through updateParameters are not carried over and must be applied again.
     */
    @Override
    public void changeMaterialType(AssetManager assets, int type){
        if (this.materialType == type) {
            Timber.d("changeMaterialType the same type");
            return;
        }
        final MaterialInstance materialInstance = loadMaterial(assets, engine, type).a();
        materialInstance.a("baseColor", baseColorTexture, new TextureSampler());
        RenderableManager rm = engine.b;
        // The entity is pointed at the new instance before the old one is destroyed, so it never
        // refers to a destroyed instance.
        rm.a(rm.a(entity), materialInstance);

        // release resource
        final Material oldMaterial = this.materialInstance.a();
        engine.a(this.materialInstance);
        engine.a(oldMaterial);

        this.materialInstance = materialInstance;
        this.materialType = type;
    }

    /**
     * Parameters go to the instance currently bound to the entity, which changeMaterialType keeps
     * equal to the materialInstance field.
     */
    @Override
    public void updateParameters(List<? extends Uniform<?>> parameters) {
        RenderableManager rm = engine.b;
        final MaterialInstance mi = rm.b(rm.a(entity));
        applyParameters(mi, parameters);
    }

    /**
     * Can run more than once: engine is nulled at the end, so later calls only clear fields.
     */
    @Override
    public void release() {
        // Engine objects are destroyed only when engine.b() returns true; the fields are cleared
        // either way.
        if (engine != null && engine.b() ) {
            if (materialInstance != null) {
                final Material material = materialInstance.a();
                engine.a(materialInstance);
                engine.a(material);
            }
            if (indexBuffer != null) {
                Engine.a(Engine.nDestroyIndexBuffer(engine.getNativeObject(), indexBuffer.a()));
                // Zeroing the handle leaves the wrapper without a pointer to the destroyed native
                // buffer.
                indexBuffer.a = 0L;
            }
            if (vertexBuffer != null) {
                Engine.a(Engine.nDestroyVertexBuffer(engine.getNativeObject(), vertexBuffer.a()));
                vertexBuffer.a = 0L;
            }
            if (baseColorTexture != null) {
                engine.a(baseColorTexture);
            }
            if (bitmapTexture != null) {
                engine.a(bitmapTexture);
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
     * Set indexBuffer and vertexBuffer, call configure, then build; build reads all of these.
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
         * Must run before build(), which uses the material instance and texture set here.
         */
        public final Builder configure(AssetManager assets, Bitmap bitmap, int type) {
            materialInstance = loadMaterial(assets, engine, type).a();
            this.materialType = type;

            texture = new Texture.a_2()
                    .a(bitmap.getWidth())
                    .b(bitmap.getHeight())
                    .d(Texture.b_2.F)
                    .c(Texture.c.a)
                    .a()
                    .a(engine);// must be called after configuring the texture
            TextureHelper.a(engine, texture, bitmap);
            texture.a(engine);
            materialInstance.a("baseColor", texture, new TextureSampler());
            Timber.d("mi: BlendingMode: %d, culling: %d, depth: %b,%b,%b",
                    materialInstance.a().b() - 1, materialInstance.a().c() - 1,
                    Material.nIsDepthCullingEnabled(materialInstance.a().e()),
                    Material.nIsDepthWriteEnabled(materialInstance.a().e()),
                    Material.nIsColorWriteEnabled(materialInstance.a().e())
                    );
            return this;
        }

        /**
         * Creates a new entity with a triangle renderable. The builder's engine objects pass to
         * the returned MeshRenderable, which then owns and releases them.
         */
        public final MeshRenderable build() {
            final EntityManager em = EntityManager.a();
            // Create the entity
            final int entity = EntityManager.nCreate(em.a);
            Timber.d("MeshRenderable entity = %d", entity);

            // Create the renderable
            new RenderableManager.a_2()
                    .a(new com.google.android.filament.b_2((byte) 0))
                    .a(RenderableManager.b_2.TRIANGLES, vertexBuffer, indexBuffer)
                    .a(materialInstance)
                    .a(engine, entity);
            return new MeshRenderable(entity, engine, materialInstance, indexBuffer, vertexBuffer,
                    texture, materialType);
        }
    }
}
