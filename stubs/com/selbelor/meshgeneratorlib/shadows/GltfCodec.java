// Part of the Robolectric stand-in for the app's native library mesh_generator: writes a MeshModel as
// glTF 2.0 JSON (one base64 data-URI buffer, images as base64 PNG data URIs, an orthographic camera,
// the filter as a top-level extension) and reads such JSON back.
package com.selbelor.meshgeneratorlib.shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Serializes a MeshModel into one self-contained glTF 2.0 JSON string and parses such a string
 * back into a new MeshModel. Writing and reading share the order of image names, so a part's
 * texture name becomes its image's index and is turned back into that name on reading. The reader
 * takes only the subset of glTF it needs. On a JSONException or RuntimeException it releases the
 * partly built model before rethrowing.
 */
final class GltfCodec {

    static final String FILTER_EXTENSION = "MESHGEN_filter";

    private static final String PNG_URI = "data:image/png;base64,";
    private static final String BUFFER_URI = "data:application/octet-stream;base64,";
    private static final int ARRAY_BUFFER = 34962;
    private static final int ELEMENT_ARRAY_BUFFER = 34963;
    private static final int UNSIGNED_BYTE = 5121;
    private static final int UNSIGNED_SHORT = 5123;
    private static final int UNSIGNED_INT = 5125;
    private static final int FLOAT = 5126;

    private GltfCodec() {
    }

    // ---------------------------------------------------------------- writing

    static String write(MeshModel model) {
        try {
            return toJson(model).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toJson(MeshModel model) throws JSONException {
        JSONObject gltf = new JSONObject();
        gltf.put("asset", new JSONObject().put("version", "2.0").put("generator", "mesh_generator"));

        JSONArray images = new JSONArray();
        List<String> imageNames = new ArrayList<>(model.images.keySet());
        for (String name : imageNames) {
            images.put(new JSONObject()
                    .put("name", name)
                    .put("mimeType", "image/png")
                    .put("uri", PNG_URI + Base64.getEncoder().encodeToString(encodePng(model.images.get(name)))));
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        JSONArray bufferViews = new JSONArray();
        JSONArray accessors = new JSONArray();
        JSONArray textures = new JSONArray();
        JSONArray materials = new JSONArray();
        JSONArray meshes = new JSONArray();
        JSONArray nodes = new JSONArray();
        JSONArray sceneNodes = new JSONArray();
        for (MeshPart part : model.parts) {
            int indexAccessor = accessors.length();
            boolean shortIndices = part.shortIndices();
            ByteBuffer indexBytes = ByteBuffer.allocate(part.indices.length * (shortIndices ? 2 : 4))
                    .order(ByteOrder.LITTLE_ENDIAN);
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (int index : part.indices) {
                if (shortIndices) {
                    indexBytes.putShort((short) index);
                } else {
                    indexBytes.putInt(index);
                }
                min = Math.min(min, index);
                max = Math.max(max, index);
            }
            addView(data, bufferViews, indexBytes.array(), ELEMENT_ARRAY_BUFFER);
            accessors.put(new JSONObject().put("bufferView", bufferViews.length() - 1)
                    .put("componentType", shortIndices ? UNSIGNED_SHORT : UNSIGNED_INT)
                    .put("count", part.indices.length).put("type", "SCALAR")
                    .put("min", new JSONArray().put(min)).put("max", new JSONArray().put(max)));

            addView(data, bufferViews, floatBytes(part.positions), ARRAY_BUFFER);
            accessors.put(floatAccessor(bufferViews.length() - 1, part.positions, 3, "VEC3"));
            addView(data, bufferViews, floatBytes(part.uvs), ARRAY_BUFFER);
            accessors.put(floatAccessor(bufferViews.length() - 1, part.uvs, 2, "VEC2"));

            JSONObject primitive = new JSONObject()
                    .put("attributes", new JSONObject().put("POSITION", indexAccessor + 1).put("TEXCOORD_0", indexAccessor + 2))
                    .put("indices", indexAccessor)
                    .put("mode", 4);
            int image = imageNames.indexOf(part.texture);
            if (image >= 0) {
                textures.put(new JSONObject().put("source", image));
                JSONObject material = new JSONObject().put("name", part.name)
                        .put("pbrMetallicRoughness", new JSONObject()
                                .put("baseColorTexture", new JSONObject().put("index", textures.length() - 1))
                                .put("metallicFactor", 0));
                if (part.watermark) {
                    material.put("alphaMode", "BLEND");
                }
                materials.put(material);
                primitive.put("material", materials.length() - 1);
            }
            JSONObject mesh = new JSONObject().put("name", part.name)
                    .put("primitives", new JSONArray().put(primitive));
            if (part.watermark) {
                mesh.put("extras", new JSONObject().put("watermark", true));
            }
            meshes.put(mesh);
            nodes.put(new JSONObject().put("name", part.name).put("mesh", meshes.length() - 1));
            sceneNodes.put(nodes.length() - 1);
        }

        // glTF 2.0 orthographic cameras are symmetric, given only by the half-sizes xmag and ymag,
        // so off-centre bounds survive only in the camera extras, which general glTF viewers
        // ignore; for example, left -0.5 and right 0.5 give xmag 0.5.
        JSONObject ortho = new JSONObject()
                .put("xmag", (model.orthoRight - model.orthoLeft) / 2)
                .put("ymag", (model.orthoTop - model.orthoBottom) / 2)
                .put("znear", model.near)
                .put("zfar", model.far);
        gltf.put("cameras", new JSONArray().put(new JSONObject()
                .put("type", "orthographic").put("orthographic", ortho)
                .put("extras", new JSONObject()
                        .put("left", model.orthoLeft).put("right", model.orthoRight)
                        .put("bottom", model.orthoBottom).put("top", model.orthoTop))));
        // The node gets a translation but no rotation, so a general glTF viewer points this camera
        // down its local -z, as the glTF spec defines; only readCamera reads back the lookAt
        // target stored in extras.
        nodes.put(new JSONObject().put("name", "camera").put("camera", 0)
                .put("translation", new JSONArray().put(model.positionX).put(model.positionY).put(model.positionZ))
                .put("extras", new JSONObject().put("lookAt",
                        new JSONArray().put(model.lookAtX).put(model.lookAtY).put(model.lookAtZ))));
        sceneNodes.put(nodes.length() - 1);

        gltf.put("scene", 0);
        gltf.put("scenes", new JSONArray().put(new JSONObject().put("nodes", sceneNodes)));
        gltf.put("nodes", nodes);
        gltf.put("meshes", meshes);
        if (materials.length() > 0) {
            gltf.put("materials", materials);
            gltf.put("textures", textures);
        }
        if (images.length() > 0) {
            gltf.put("images", images);
        }
        gltf.put("accessors", accessors);
        gltf.put("bufferViews", bufferViews);
        gltf.put("buffers", new JSONArray().put(new JSONObject()
                .put("byteLength", data.size())
                .put("uri", BUFFER_URI + Base64.getEncoder().encodeToString(data.toByteArray()))));

        if (model.filterName != null) {
            JSONObject parameters = new JSONObject();
            for (Map.Entry<String, Object> entry : model.filterParameters.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof float[]) {
                    JSONArray values = new JSONArray();
                    for (float f : (float[]) value) {
                        values.put((double) f);
                    }
                    parameters.put(entry.getKey(), values);
                } else {
                    parameters.put(entry.getKey(), value);
                }
            }
            gltf.put("extensionsUsed", new JSONArray().put(FILTER_EXTENSION));
            gltf.put("extensions", new JSONObject().put(FILTER_EXTENSION,
                    new JSONObject().put("name", model.filterName).put("parameters", parameters)));
        }
        return gltf;
    }

    private static void addView(ByteArrayOutputStream data, JSONArray bufferViews, byte[] bytes, int target)
            throws JSONException {
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        bufferViews.put(new JSONObject().put("buffer", 0).put("byteOffset", data.size())
                .put("byteLength", bytes.length).put("target", target));
        data.write(bytes, 0, bytes.length);
    }

    private static byte[] floatBytes(float[] values) {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(values);
        return bytes.array();
    }

    private static JSONObject floatAccessor(int view, float[] values, int size, String type) throws JSONException {
        JSONArray min = new JSONArray();
        JSONArray max = new JSONArray();
        for (int c = 0; c < size; c++) {
            float lo = Float.MAX_VALUE;
            float hi = -Float.MAX_VALUE;
            for (int i = c; i < values.length; i += size) {
                lo = Math.min(lo, values[i]);
                hi = Math.max(hi, values[i]);
            }
            min.put((double) lo);
            max.put((double) hi);
        }
        return new JSONObject().put("bufferView", view).put("componentType", FLOAT)
                .put("count", values.length / size).put("type", type).put("min", min).put("max", max);
    }

    private static byte[] encodePng(Mat image) {
        MatOfByte png = new MatOfByte();
        if (!Imgcodecs.imencode(".png", image, png)) {
            throw new IllegalStateException("PNG encoding failed for " + image);
        }
        byte[] bytes = png.toArray();
        png.release();
        return bytes;
    }

    // ---------------------------------------------------------------- reading

    /** A glTF 2.x document, or an exception saying why the text is not one. */
    static JSONObject parseDocument(String json) throws JSONException {
        JSONObject gltf = new JSONObject(json);
        String version = gltf.getJSONObject("asset").getString("version");
        if (!version.startsWith("2.")) {
            throw new JSONException("unsupported glTF version " + version);
        }
        return gltf;
    }

    /** The model held by a glTF 2.x document; throws when a part of it can't be read. */
    static MeshModel read(JSONObject gltf) throws JSONException {
        MeshModel model = new MeshModel();
        try {
            List<byte[]> buffers = new ArrayList<>();
            JSONArray bufferList = gltf.getJSONArray("buffers");
            for (int i = 0; i < bufferList.length(); i++) {
                JSONObject buffer = bufferList.getJSONObject(i);
                byte[] bytes = decodeDataUri(buffer.getString("uri"));
                if (bytes.length < buffer.getInt("byteLength")) {
                    throw new JSONException("buffer " + i + " is shorter than its byteLength");
                }
                buffers.add(bytes);
            }

            JSONArray imageList = gltf.optJSONArray("images");
            List<String> imageNames = new ArrayList<>();
            for (int i = 0; imageList != null && i < imageList.length(); i++) {
                JSONObject image = imageList.getJSONObject(i);
                String name = image.optString("name", "image" + i);
                byte[] encoded = decodeDataUri(image.getString("uri"));
                MatOfByte bytes = new MatOfByte(encoded);
                Mat decoded = Imgcodecs.imdecode(bytes, Imgcodecs.IMREAD_UNCHANGED);
                bytes.release();
                if (decoded.empty()) {
                    throw new JSONException("image " + i + " can't be decoded");
                }
                model.setImage(name, decoded);
                imageNames.add(name);
            }

            JSONArray meshes = gltf.getJSONArray("meshes");
            for (int m = 0; m < meshes.length(); m++) {
                JSONObject mesh = meshes.getJSONObject(m);
                JSONArray primitives = mesh.getJSONArray("primitives");
                for (int p = 0; p < primitives.length(); p++) {
                    // The primitive's mode is never checked, so every primitive is read as a
                    // triangle list, which is glTF's default mode 4.
                    JSONObject primitive = primitives.getJSONObject(p);
                    JSONObject attributes = primitive.getJSONObject("attributes");
                    MeshPart part = new MeshPart();
                    part.name = mesh.optString("name", "mesh" + m);
                    part.watermark = mesh.has("extras") && mesh.getJSONObject("extras").optBoolean("watermark");
                    part.positions = readFloats(gltf, buffers, attributes.getInt("POSITION"), 3);
                    int vertices = part.positions.length / 3;
                    part.uvs = attributes.has("TEXCOORD_0")
                            ? readFloats(gltf, buffers, attributes.getInt("TEXCOORD_0"), 2)
                            : new float[vertices * 2];
                    if (primitive.has("indices")) {
                        part.indices = readIndices(gltf, buffers, primitive.getInt("indices"));
                    } else {
                        part.indices = new int[vertices];
                        for (int i = 0; i < vertices; i++) {
                            part.indices[i] = i;
                        }
                    }
                    if (part.uvs.length / 2 != vertices) {
                        throw new JSONException("mesh " + m + ": uv count differs from vertex count");
                    }
                    for (int index : part.indices) {
                        if (index < 0 || index >= vertices) {
                            throw new JSONException("mesh " + m + ": index " + index + " out of range");
                        }
                    }
                    if (primitive.has("material")) {
                        JSONObject material = gltf.getJSONArray("materials").getJSONObject(primitive.getInt("material"));
                        JSONObject pbr = material.optJSONObject("pbrMetallicRoughness");
                        if (pbr != null && pbr.has("baseColorTexture")) {
                            int texture = pbr.getJSONObject("baseColorTexture").getInt("index");
                            int source = gltf.getJSONArray("textures").getJSONObject(texture).getInt("source");
                            part.texture = imageNames.get(source);
                        }
                    }
                    model.parts.add(part);
                }
            }

            readCamera(gltf, model);

            JSONObject extensions = gltf.optJSONObject("extensions");
            JSONObject filter = extensions == null ? null : extensions.optJSONObject(FILTER_EXTENSION);
            if (filter != null) {
                model.filterName = filter.getString("name");
                JSONObject parameters = filter.optJSONObject("parameters");
                if (parameters != null) {
                    for (Iterator<String> it = parameters.keys(); it.hasNext(); ) {
                        String key = it.next();
                        Object value = parameters.get(key);
                        if (value instanceof JSONArray) {
                            JSONArray array = (JSONArray) value;
                            float[] values = new float[array.length()];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = (float) array.getDouble(i);
                            }
                            model.filterParameters.put(key, values);
                        } else {
                            model.filterParameters.put(key, parameters.getInt(key));
                        }
                    }
                }
            }
            return model;
        } catch (JSONException | RuntimeException e) {
            model.release();
            throw e;
        }
    }

    private static void readCamera(JSONObject gltf, MeshModel model) throws JSONException {
        Mat color = model.images.get(MeshModel.COLOR);
        model.frame(color != null ? (double) color.rows() / color.cols() : 1.0);
        JSONArray nodes = gltf.optJSONArray("nodes");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (!node.has("camera")) {
                continue;
            }
            JSONObject camera = gltf.getJSONArray("cameras").getJSONObject(node.getInt("camera"));
            JSONObject ortho = camera.optJSONObject("orthographic");
            if (ortho != null) {
                double xmag = ortho.getDouble("xmag");
                double ymag = ortho.getDouble("ymag");
                JSONObject bounds = camera.optJSONObject("extras");
                model.orthoLeft = bounds != null ? bounds.optDouble("left", -xmag) : -xmag;
                model.orthoRight = bounds != null ? bounds.optDouble("right", xmag) : xmag;
                model.orthoBottom = bounds != null ? bounds.optDouble("bottom", -ymag) : -ymag;
                model.orthoTop = bounds != null ? bounds.optDouble("top", ymag) : ymag;
                model.near = ortho.getDouble("znear");
                model.far = ortho.getDouble("zfar");
            }
            JSONArray translation = node.optJSONArray("translation");
            if (translation != null) {
                model.positionX = translation.getDouble(0);
                model.positionY = translation.getDouble(1);
                model.positionZ = translation.getDouble(2);
            }
            JSONObject extras = node.optJSONObject("extras");
            JSONArray lookAt = extras == null ? null : extras.optJSONArray("lookAt");
            if (lookAt != null) {
                model.lookAtX = lookAt.getDouble(0);
                model.lookAtY = lookAt.getDouble(1);
                model.lookAtZ = lookAt.getDouble(2);
            } else {
                // Without a stored target the camera looks straight down -z.
                model.lookAtX = model.positionX;
                model.lookAtY = model.positionY;
                model.lookAtZ = 0;
            }
            return;
        }
    }

    /**
     * Only base64 data URIs are read; glTF 2.0 also lets buffers and images refer to external
     * files, and such a URI is rejected here with a JSONException.
     */
    private static byte[] decodeDataUri(String uri) throws JSONException {
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma < 0 || !uri.substring(0, comma).endsWith(";base64")) {
            throw new JSONException("only base64 data URIs can be read: " + uri.substring(0, Math.min(40, uri.length())));
        }
        try {
            return Base64.getDecoder().decode(uri.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw new JSONException("bad base64 data: " + e.getMessage());
        }
    }

    /** The accessor's bytes as a little-endian buffer positioned at its first element, and its stride. */
    private static ByteBuffer view(JSONObject gltf, List<byte[]> buffers, JSONObject accessor, int elementSize)
            throws JSONException {
        JSONObject bufferView = gltf.getJSONArray("bufferViews").getJSONObject(accessor.getInt("bufferView"));
        byte[] buffer = buffers.get(bufferView.getInt("buffer"));
        int stride = bufferView.optInt("byteStride", elementSize);
        int start = bufferView.optInt("byteOffset", 0) + accessor.optInt("byteOffset", 0);
        int count = accessor.getInt("count");
        int end = bufferView.optInt("byteOffset", 0) + bufferView.getInt("byteLength");
        if (count > 0 && (start < 0 || start + (long) (count - 1) * stride + elementSize > Math.min(end, buffer.length))) {
            throw new JSONException("accessor runs past its buffer view");
        }
        ByteBuffer bytes = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(start);
        return bytes;
    }

    /**
     * Accessor fields other than componentType, count, byteOffset and bufferView are ignored, so
     * neither normalized nor sparse is applied.
     */
    private static float[] readFloats(JSONObject gltf, List<byte[]> buffers, int index, int size) throws JSONException {
        JSONObject accessor = gltf.getJSONArray("accessors").getJSONObject(index);
        if (accessor.getInt("componentType") != FLOAT) {
            throw new JSONException("accessor " + index + " is not FLOAT");
        }
        int count = accessor.getInt("count");
        ByteBuffer bytes = view(gltf, buffers, accessor, size * 4);
        JSONObject bufferView = gltf.getJSONArray("bufferViews").getJSONObject(accessor.getInt("bufferView"));
        int stride = bufferView.optInt("byteStride", size * 4);
        int start = bytes.position();
        float[] values = new float[count * size];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < size; c++) {
                values[i * size + c] = bytes.getFloat(start + i * stride + c * 4);
            }
        }
        return values;
    }

    private static int[] readIndices(JSONObject gltf, List<byte[]> buffers, int index) throws JSONException {
        JSONObject accessor = gltf.getJSONArray("accessors").getJSONObject(index);
        int type = accessor.getInt("componentType");
        int size = type == UNSIGNED_BYTE ? 1 : type == UNSIGNED_SHORT ? 2 : type == UNSIGNED_INT ? 4 : 0;
        if (size == 0) {
            throw new JSONException("accessor " + index + " has no index type");
        }
        int count = accessor.getInt("count");
        ByteBuffer bytes = view(gltf, buffers, accessor, size);
        int start = bytes.position();
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            int at = start + i * size;
            values[i] = size == 1 ? bytes.get(at) & 0xff : size == 2 ? bytes.getShort(at) & 0xffff : bytes.getInt(at);
        }
        return values;
    }
}
