// Placeholder vertex shader of QuadProgram: a quad in viewport pixels through uMVPMatrix, with
// its texture coordinates passed on.
attribute vec4 aPosition;
attribute vec4 aUV;
uniform mat4 uMVPMatrix;
varying vec2 vUV;

void main() {
    vUV = aUV.xy;
    gl_Position = uMVPMatrix * aPosition;
}
