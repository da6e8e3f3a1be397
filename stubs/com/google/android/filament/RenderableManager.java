// Stand-in for com.google.android.filament.RenderableManager (filament-android): renderable
// components of entities (geometry and a material instance per primitive) kept as state.
package com.google.android.filament;

public class RenderableManager {
    private final long mNativeObject;

    public enum PrimitiveType {
        TRIANGLES
    }

    /** One renderable component: its primitives' geometry and material instances. */
    static final class Component {
        final PrimitiveType[] types;
        final VertexBuffer[] vertexBuffers;
        final IndexBuffer[] indexBuffers;
        final MaterialInstance[] materials;

        Component(int count) {
            types = new PrimitiveType[count];
            vertexBuffers = new VertexBuffer[count];
            indexBuffers = new IndexBuffer[count];
            materials = new MaterialInstance[count];
        }
    }

    RenderableManager(long nativeEngine) {
        mNativeObject = nativeEngine;
    }

    public boolean hasComponent(int entity) {
        return engine().renderables.containsKey(entity);
    }

    /** The component's instance: the entity itself when it has one, 0 otherwise. */
    public int getInstance(int entity) {
        // Unlike Filament, whose instances are the manager's own indices rather than entities,
        // this stub uses the entity as its instance, so component(i) looks renderables up by
        // entity.
        return hasComponent(entity) ? entity : 0;
    }

    public void setMaterialInstanceAt(int i, int primitiveIndex, MaterialInstance materialInstance) {
        materialInstance.getNativeObject();
        component(i).materials[primitiveIndex] = materialInstance;
    }

    public MaterialInstance getMaterialInstanceAt(int i, int primitiveIndex) {
        return component(i).materials[primitiveIndex];
    }

    public VertexBuffer getVertexBufferAt(int i, int primitiveIndex) {
        return component(i).vertexBuffers[primitiveIndex];
    }

    public IndexBuffer getIndexBufferAt(int i, int primitiveIndex) {
        return component(i).indexBuffers[primitiveIndex];
    }

    private Engine.State engine() {
        return Engine.state(mNativeObject);
    }

    private Component component(int i) {
        Component component = engine().renderables.get(i);
        if (component == null) {
            throw new IllegalArgumentException("No renderable instance " + i);
        }
        return component;
    }

    public static class Builder {
        private final Component mComponent;

        public Builder(int count) {
            if (count < 1) {
                throw new IllegalArgumentException("count must be at least 1");
            }
            mComponent = new Component(count);
        }

        /** Not kept: nothing is culled here. */
        public Builder boundingBox(Box aabb) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) {
            mComponent.types[index] = type;
            mComponent.vertexBuffers[index] = vertices;
            mComponent.indexBuffers[index] = indices;
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            mComponent.materials[index] = material;
            return this;
        }

        /** Every primitive needs geometry; a missing material would take the default one. */
        public void build(Engine engine, int entity) {
            Engine.State state = Engine.state(engine.getNativeObject());
            boolean complete = entity != 0;
            for (int i = 0; i < mComponent.types.length; i++) {
                complete &= mComponent.types[i] != null && mComponent.vertexBuffers[i] != null
                        && mComponent.indexBuffers[i] != null;
            }
            if (!complete) {
                throw new IllegalStateException("Couldn't create Renderable component for entity " + entity + ", see log.");
            }
            state.renderables.put(entity, mComponent);
        }
    }
}
