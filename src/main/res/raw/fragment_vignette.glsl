#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform float uBlur;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    float dist = distance(vTextureCoord, vec2(0.5));
    float shade = 1.0 - uBlur * smoothstep(0.3, 0.75, dist);
    gl_FragColor = vec4(color.rgb * shade, color.a);
}
