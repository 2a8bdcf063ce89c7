#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform vec2 uScale;

void main() {
    vec2 coord = (vTextureCoord - 0.5) / uScale + 0.5;
    gl_FragColor = texture2D(sTexture, clamp(coord, 0.0, 1.0));
}
