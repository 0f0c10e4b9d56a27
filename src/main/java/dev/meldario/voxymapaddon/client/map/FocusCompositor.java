/*
 * Draws a round focus region around a tracked point in the world. Each frame, begin projects that
 * point to the screen, sizes the ring and its well, and allocates the offscreen targets. drawFront
 * then sends geometry into a private framebuffer. compositeVoxy mixes that layer over Voxy's
 * colour inside the hole radius, and composite captures the finished frame and redraws the ring
 * blurred and lensed. Both composite passes do nothing unless begin returned true, and composite
 * ends the frame. All state is static and shared by these calls, and any GL exception sets broken,
 * after which begin returns false.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL41C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

public final class FocusCompositor {

    public static final int MODE_OFF = 0;
    public static final int MODE_HOLE = 1;
    public static final int MODE_OCCLUDERS = 2;

    /**
     * Fraction of radius where the front layer starts fading in over Voxy and where the blur glass
     * starts rising; begin raises it by up to 0.25 when the camera is close.
     */
    private static final float INNER = 0.30f;
    /**
     * Fraction of radius where the mix pass stops and the blur glass peaks; begin adds up to about
     * 0.1 when close.
     */
    private static final float HOLE = 0.78f;
    /**
     * Cap on the well size in blocks: begin limits radius so that well = radius·hole·bpp/down
     * never exceeds this value.
     */
    private static final float MAX_WELL = 20f;
    /**
     * Rings smaller than this many framebuffer pixels are skipped, and begin returns false with
     * well set to 0.
     */
    private static final float MIN_RADIUS_PX = 12f;

    // при блоках на гуи-пиксель меньше этого радиус кольца растёт
    private static final float REF_BPP = 0.05f;

    /**
     * Sent together with coneBase as one vec2 to the well uniform in upload.
     */
    private static final float CONE_SLOPE = 0.9f;

    /**
     * Full-screen triangle with no vertex data: IDs 0, 1 and 2 give p = (0,0), (2,0), (0,2), so
     * the clip corners (-1,-1), (3,-1), (-1,3) cover the whole viewport; this is why an empty VAO
     * is enough.
     */
    private static final String VERTEX = """
            #version 450 core
            void main() {
                vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }
            """;

    /**
     * Texel-for-texel copy, which works only because source and target share the width×height that
     * ensureTargets sets.
     */
    private static final String COPY = """
            #version 450 core
            layout(binding = 0) uniform sampler2D uSource;
            out vec4 outColour;
            void main() {
                outColour = texelFetch(uSource, ivec2(gl_FragCoord.xy), 0);
            }
            """;

    /**
     * uRadius holds the (inner, hole, outer) radii in pixels; fragments at or beyond the hole
     * radius are discarded so Voxy's own pixels stay there. A front texel counts as drawn if any
     * channel is non-zero, which matches the transparent-black clear in begin. Output is divided
     * by alpha to undo premultiplication, for example alpha 0.5 with rgb 0.3 becomes 0.6.
     */
    private static final String VOXY_MIX = """
            #version 450 core
            layout(binding = 0) uniform sampler2D uBehind;
            layout(binding = 1) uniform sampler2D uFront;
            layout(location = 0) uniform vec2 uCenter;
            layout(location = 1) uniform vec3 uRadius;
            layout(location = 10) uniform int uFill;
            out vec4 outColour;

            bool drawn(vec4 c) {
                return c.a > 0.0 || c.r + c.g + c.b > 0.0;
            }

            float luma(vec3 c) {
                return dot(c, vec3(0.299, 0.587, 0.114));
            }

            void main() {
                float r = length(gl_FragCoord.xy - uCenter);
                if (r >= uRadius.y) {
                    discard;
                }
                ivec2 p = ivec2(gl_FragCoord.xy);
                vec4 b = texelFetch(uBehind, p, 0);
                vec4 f = texelFetch(uFront, p, 0);
                float cover = drawn(f) ? 1.0 : 0.0;
                // дыра: на месте убранного блока за ним пусто или почти чёрно и много темнее самого блока — у блока под
                // убранным нет верхней грани (Voxy не строит граней между соседними блоками), видны тёмные недра. Место
                // закрашивается цветом убранного блока, темнее — как срез на разрезе
                if (uFill != 0 && cover > 0.0) {
                    float lb = b.a < 0.01 ? 0.0 : luma(b.rgb);
                    float lf = luma(f.rgb);
                    float hole = (1.0 - smoothstep(0.035, 0.075, lb)) * smoothstep(0.15, 0.4, lf - lb * 3.0 + 0.1);
                    b = vec4(mix(b.a < 0.01 ? f.rgb * 0.62 : b.rgb, f.rgb * 0.62, hole), max(b.a, hole));
                }
                float a = cover * smoothstep(uRadius.x, uRadius.y, r);
                float alpha = b.a * (1.0 - a) + a;
                vec3 rgb = b.rgb * b.a * (1.0 - a) + f.rgb * a;
                outColour = vec4(rgb / max(alpha, 1.0e-4), alpha);
            }
            """;

    /**
     * Forces alpha to 1 so later mip levels average colour alone.
     */
    private static final String CAPTURE = """
            #version 450 core
            layout(binding = 0) uniform sampler2D uSource;
            out vec4 outColour;
            void main() {
                outColour = vec4(texelFetch(uSource, ivec2(gl_FragCoord.xy), 0).rgb, 1.0);
            }
            """;

    /**
     * uRadius is (inner, hole, outer) in pixels. glass is 0 at the inner radius, 1 at the hole
     * radius and 0 again at the outer radius, so blur and lens fade out toward both edges. In soft
     * the centre weight 0.2 plus eight taps at 0.1 sum to 1; taps are 45° apart with a 22.5°
     * offset. For example sigma 4 gives lod 2 − 0.7 = 1.3, with taps four pixels out.
     */
    private static final String BLUR = """
            #version 450 core
            layout(binding = 0) uniform sampler2D uFrame;
            layout(location = 0) uniform vec2 uCenter;
            layout(location = 1) uniform vec3 uRadius;
            layout(location = 2) uniform vec2 uSize;
            layout(location = 4) uniform float uBlur;
            layout(location = 5) uniform float uFish;
            out vec4 outColour;

            // размытие радиусом sigma точек: уровень мип-цепочки + кольцо из 8 выборок (без квадратов от мипов)
            vec4 soft(vec2 uv, float sigma) {
                if (sigma < 0.6) {
                    return textureLod(uFrame, uv, 0.0);
                }
                float lod = max(0.0, log2(sigma) - 0.7);
                vec2 px = sigma / uSize;
                vec4 acc = textureLod(uFrame, uv, lod) * 0.2;
                for (int i = 0; i < 8; i++) {
                    float a = 0.7853982 * float(i) + 0.3926991;
                    acc += textureLod(uFrame, uv + vec2(cos(a), sin(a)) * px, lod) * 0.1;
                }
                return acc;
            }

            void main() {
                vec2 d = gl_FragCoord.xy - uCenter;
                float r = length(d);
                if (r >= uRadius.z) {
                    discard;
                }
                // растёт от внутреннего края до края выреза, к внешнему краю сходит на нет; у обоих краёв — без излома
                float glass = smoothstep(uRadius.x, uRadius.y, r) * (1.0 - smoothstep(uRadius.y, uRadius.z, r));
                // «рыбий глаз» вблизи: середина линзы показывает шире (выборка дальше от центра), к краю — без сдвига, стык
                // с миром ровный; соответствие r -> r·(1 + f·(1 − r/R)) монотонно при f < 1 — картинка не перехлёстывается
                float bend = uFish * (1.0 - r / uRadius.z);
                // слабая линза: картинка в кольце чуть стянута к центру
                float lens = 1.0 - 0.015 * glass;
                float sigma = uBlur * glass;
                vec2 uv = (uCenter + d * (1.0 + bend) * lens) / uSize;
                vec3 c = soft(uv, sigma).rgb;
                // едва заметная хроматическая аберрация «рыбьего глаза» (растёт с приближением вместе с ним): красный чуть наружу, синий чуть внутрь; в центре её нет, к
                // краям круга плавно растёт, а в узком пояске у самой границы мягко сходит на нет — без цветного шва с миром
                if (uFish > 0.001) {
                    float t = r / uRadius.z;
                    float spread = uFish * 0.012 * t * t * (1.0 - smoothstep(0.9, 1.0, t));
                    c.r = soft((uCenter + d * ((1.0 + bend) * lens + spread)) / uSize, sigma).r;
                    c.b = soft((uCenter + d * ((1.0 + bend) * lens - spread)) / uSize, sigma).b;
                }
                outColour = vec4(c, 1.0);
            }
            """;

    /**
     * Set only by fail and never cleared here.
     */
    private static boolean broken;
    /**
     * Count of composite calls that passed the frame and size checks.
     */
    private static long composites;
    private static int copyProgram;
    private static int mixProgram;
    private static int captureProgram;
    private static int blurProgram;
    private static int vao;
    /**
     * Size the offscreen textures were made for; it also sets the viewport of every pass and the
     * region of the stencil blit.
     */
    private static int width;
    private static int height;

    private static int frameTex;
    private static int voxyCopyTex;
    private static int frontTex;
    private static int frontDepth;
    private static int frontFbo;
    private static int frameFbo;
    private static int voxyCopyFbo;
    private static int outFbo;

    /**
     * True from a successful begin until composite, cancel or fail clears it.
     */
    private static boolean frame;
    private static boolean stencilCopied;
    /**
     * Focus point in framebuffer pixels, origin at the bottom left as in gl_FragCoord.
     */
    private static float centerX;
    private static float centerY;
    /**
     * Outer ring radius in framebuffer pixels.
     */
    private static float radius;
    /**
     * Well radius in world blocks, as read through wellRadius.
     */
    private static float well;
    private static float[] target = new float[3];
    private static float[] camera = new float[3];
    /**
     * World-space viewing direction taken from the model-view matrix.
     */
    private static float[] forward = new float[3];
    /**
     * Distance of the focus point along forward, minus one block.
     */
    private static float depth;
    private static float cut;
    private static float inner = INNER;
    private static float hole = HOLE;

    private static float coneBase = 1.6f;

    private static float fish;

    private FocusCompositor() {
    }

    /**
     * Sets up the focus effect for one frame and returns whether the later passes should run. The
     * point is moved into clip space relative to the camera, and clip.w at or below 0.01 means it
     * lies behind or right at the eye, so nothing is drawn. The ring is sized from the distance to
     * the point and the projection's vertical scale. Only after all sizing succeeds are the
     * targets built and cleared, and frame set.
     */
    public static boolean begin(Matrix4f projection, Matrix4f modelView,
                                double camX, double camY, double camZ,
                                int w, int h, float clearDepth, boolean zeroToOne) {
        stencilCopied = false;
        frame = false;
        if (broken || !PlayerFocus.active() || w <= 0 || h <= 0) {
            return false;
        }

        double tx = PlayerFocus.x();
        double ty = PlayerFocus.y();
        double tz = PlayerFocus.z();
        Vector4f clip = new Vector4f((float) (tx - camX), (float) (ty - camY), (float) (tz - camZ), 1f);
        new Matrix4f(projection).mul(modelView).transform(clip);
        if (clip.w <= 0.01f) {
            return false;
        }

        // NDC −1..1 maps to 0..w pixels, so NDC 0 lands at w/2.
        centerX = (clip.x / clip.w * 0.5f + 0.5f) * w;
        centerY = (clip.y / clip.w * 0.5f + 0.5f) * h;
        radius = (float) (PlayerFocus.sizeGuiPixels() * Minecraft.getInstance().getWindow().getGuiScale());

        // The negated third row of the model-view matrix is the world direction of view −Z when
        // the matrix is a plain rotation-and-translation view.
        forward[0] = -modelView.m02();
        forward[1] = -modelView.m12();
        forward[2] = -modelView.m22();
        target[0] = (float) tx;
        target[1] = (float) ty;
        target[2] = (float) tz;
        camera[0] = (float) camX;
        camera[1] = (float) camY;
        camera[2] = (float) camZ;
        float along = (float) ((tx - camX) * forward[0] + (ty - camY) * forward[1] + (tz - camZ) * forward[2]);
        depth = along - 1f;
        cut = PlayerFocus.cutY();

        // World blocks covered by one framebuffer pixel at that distance: the visible height is
        // 2·along/|m11|, spread over h pixels. For example along 20, m11 1.43 and h 1080 give
        // about 0.026. The 0.1 floor keeps this positive for points beside the camera.
        float blocksPerPixel = 2f * Math.max(along, 0.1f) / (Math.abs(projection.m11()) * h);

        // близость камеры: 0 — далеко, 1 — вплотную
        float close = (float) Math.max(0, Math.min(1,
                Math.log(0.08 / Math.max(blocksPerPixel * Minecraft.getInstance().getWindow().getGuiScale(), 1.0e-4)) / Math.log(8)));
        float guiBpp = blocksPerPixel * Minecraft.getInstance().getWindow().getGuiScale();

        // For example a gui-pixel size of 0.025 doubles the radius; the result is then held to
        // half the shorter screen side.
        radius *= Math.max(1f, REF_BPP / Math.max(guiBpp, 1.0e-4f));
        radius = Math.min(radius, 0.5f * Math.min(w, h));

        fish = 0.35f * close;
        inner = INNER + 0.25f * close;
        hole = HOLE + 0.100000024f * close;
        coneBase = 1.6f + 2.4f * close;
        // 1 when looking straight down, with a floor of 0.25 at or above the horizon; this keeps
        // both the well cap and the division below finite.
        float down = Math.max(0.25f, -forward[1]);
        radius = Math.min(radius, MAX_WELL * down / (hole * blocksPerPixel));
        if (radius < MIN_RADIUS_PX) {
            well = 0f;
            return false;
        }

        // For example radius 200, hole 0.78, bpp 0.05 and down 1 give a well of 7.8 blocks.
        well = radius * hole * blocksPerPixel / down;

        try {
            ensureTargets(w, h);
            // Transparent black matches what the mix shader treats as undrawn; depth gets the
            // caller's clear value and stencil is cleared to 0.
            GL45C.glClearNamedFramebufferfv(frontFbo, GL11C.GL_COLOR, 0, new float[]{0f, 0f, 0f, 0f});
            GL45C.glClearNamedFramebufferfi(frontFbo, GL30C.GL_DEPTH_STENCIL, 0, clearDepth, 0);
        } catch (RuntimeException exception) {
            fail(exception);
            return false;
        }

        frame = true;
        return true;
    }

    public static float coneBase() {
        return coneBase;
    }

    public static float coneSlope() {
        return CONE_SLOPE;
    }

    public static float wellRadius() {
        return well;
    }

    public static void cancel() {
        frame = false;
    }

    public static long composites() {
        return composites;
    }

    public static boolean inFrame() {
        return frame;
    }

    /**
     * Pushes this frame's values into another program at explicit uniform locations. A negative
     * location is skipped, which suits the −1 that glGetUniformLocation returns for inactive
     * uniforms. glProgramUniform means the program does not need to be bound. The radius sent is
     * radius·hole, the pixel radius where the mix pass stops.
     */
    public static void upload(int program, int centerLoc, int radiusLoc, int targetLoc, int cameraLoc,
                              int forwardLoc, int depthLoc, int wellLoc, int cutLoc) {
        if (cutLoc >= 0) {
            GL41C.glProgramUniform1f(program, cutLoc, cut);
        }

        if (centerLoc >= 0) {
            GL41C.glProgramUniform2f(program, centerLoc, centerX, centerY);
        }

        if (radiusLoc >= 0) {
            GL41C.glProgramUniform1f(program, radiusLoc, radius * hole);
        }

        if (targetLoc >= 0) {
            GL41C.glProgramUniform3f(program, targetLoc, target[0], target[1], target[2]);
        }

        if (cameraLoc >= 0) {
            GL41C.glProgramUniform3f(program, cameraLoc, camera[0], camera[1], camera[2]);
        }

        if (forwardLoc >= 0) {
            GL41C.glProgramUniform3f(program, forwardLoc, forward[0], forward[1], forward[2]);
        }

        if (depthLoc >= 0) {
            GL41C.glProgramUniform1f(program, depthLoc, depth);
        }

        if (wellLoc >= 0) {
            GL41C.glProgramUniform2f(program, wellLoc, CONE_SLOPE, coneBase);
        }
    }

    // рисует в свой фреймбуфер; трафарет текущего копируется один раз за кадр
    public static void drawFront(Runnable draw) {
        // Saved so that drawing can go back to the caller's framebuffer afterwards.
        int previous = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        // stencilCopied is reset in begin, so only the first drawFront of a frame copies stencil.
        // Only stencil is blitted, so depth in frontFbo keeps the value cleared in begin.
        if (!stencilCopied) {
            // блит урезается скиссором, поэтому на время копии он выключен
            stencilCopied = true;
            boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            GL45C.glBlitNamedFramebuffer(previous, frontFbo,
                    0, 0, width, height, 0, 0, width, height, GL11C.GL_STENCIL_BUFFER_BIT, GL11C.GL_NEAREST);
            toggle(GL11C.GL_SCISSOR_TEST, scissor);
        }

        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, frontFbo);
        try {
            draw.run();
        } finally {
            // Restored in finally so that a throwing draw does not leave frontFbo bound.
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previous);
        }
    }

    /**
     * Runs in two passes and leaves frame set so composite can follow. Voxy's colour is copied
     * first, because the same texture then becomes the render target and the mix shader has to
     * read the unchanged copy.
     */
    public static void compositeVoxy(int voxyColourTex) {
        if (!frame) {
            return;
        }

        withState(() -> {
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, voxyCopyFbo);
            GL20C.glUseProgram(copyProgram);
            GL45C.glBindTextureUnit(0, voxyColourTex);
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);

            // Binding Voxy's texture to outFbo makes the mix write in place; fragments discarded
            // past the hole radius keep their old colour.
            GL45C.glNamedFramebufferTexture(outFbo, GL30C.GL_COLOR_ATTACHMENT0, voxyColourTex, 0);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, outFbo);
            GL20C.glUseProgram(mixProgram);
            GL45C.glBindTextureUnit(0, voxyCopyTex);
            GL45C.glBindTextureUnit(1, frontTex);
            GL20C.glUniform2f(0, centerX, centerY);
            // Uniform locations 0, 1 and 10 match the layout qualifiers in the mix shader.
            GL20C.glUniform3f(1, radius * inner, radius * hole, radius);
            // закраска дыр отключается свойством voxymap.noGapFill
            GL20C.glUniform1i(10, System.getProperty("voxymap.noGapFill") == null ? 1 : 0);
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        });
    }

    /**
     * Clears frame first, so it runs at most once per begin, even when the size check below ends
     * it early. A size other than the one begin built for skips the passes, since the capture
     * would not line up texel for texel.
     */
    public static void composite(int colourTex, int w, int h) {
        if (!frame) {
            return;
        }

        frame = false;
        if (w != width || h != height) {
            return;
        }

        composites += 1;
        withState(() -> {
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, frameFbo);
            GL20C.glUseProgram(captureProgram);
            GL45C.glBindTextureUnit(0, colourTex);
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
            // Mips feed the textureLod calls in soft; without them larger sigma values would read
            // undefined levels.
            GL45C.glGenerateTextureMipmap(frameTex);

            // The blur writes straight into the caller's colour texture, sampling only the
            // captured copy in frameTex.
            GL45C.glNamedFramebufferTexture(outFbo, GL30C.GL_COLOR_ATTACHMENT0, colourTex, 0);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, outFbo);
            // альфа кадра не трогается
            GL11C.glColorMask(true, true, true, false);
            GL20C.glUseProgram(blurProgram);
            GL45C.glBindTextureUnit(0, frameTex);
            GL20C.glUniform2f(0, centerX, centerY);
            GL20C.glUniform3f(1, radius * inner, radius * hole, radius);
            GL20C.glUniform2f(2, width, height);
            // Blur strength is 3% of the radius, held to 1.5..7: radius 40 gives 1.5, radius 200
            // gives 6, radius 300 gives 7.
            GL20C.glUniform1f(4, Math.max(1.5f, Math.min(7f, radius * 0.03f)));
            // рыбий глаз посчитан в begin
            GL20C.glUniform1f(5, fish);
            GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        });
    }

    /**
     * Saves the GL state that the passes change, sets up a plain full-screen state, runs the
     * passes, and restores everything in finally. Texture and sampler bindings on units 0–2 are
     * recorded and put back. An exception from the passes goes to fail and is not rethrown.
     */
    private static void withState(Runnable passes) {
        int prevProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int prevVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int prevDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        boolean stencil = GL11C.glIsEnabled(GL11C.GL_STENCIL_TEST);
        boolean cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        int prevActive = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int[] prevTex = new int[3];
        int[] prevSampler = new int[3];
        for (int unit = 0; unit < 3; unit++) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
            prevTex[unit] = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            prevSampler[unit] = GL11C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
        }

        byte[] maskBytes = {1, 1, 1, 1};
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer buf = stack.malloc(4);
            // GL_COLOR_WRITEMASK returns four booleans; they are read through a four-byte stack
            // buffer so composite's alpha-off mask does not leak to the caller.
            GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, buf);
            buf.get(maskBytes);
        }

        try {
            GL11C.glDisable(GL11C.GL_BLEND);
            GL11C.glDisable(GL11C.GL_DEPTH_TEST);
            GL11C.glDisable(GL11C.GL_STENCIL_TEST);
            GL11C.glDisable(GL11C.GL_CULL_FACE);
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            GL11C.glColorMask(true, true, true, true);
            // Viewport is the target size, since outFbo may hold a caller texture of the same
            // size.
            GL11C.glViewport(0, 0, width, height);
            GL30C.glBindVertexArray(vao);
            // сэмплеры снимаются, чтобы действовали параметры самих текстур
            GL33C.glBindSampler(0, 0);
            GL33C.glBindSampler(1, 0);
            passes.run();
        } catch (RuntimeException exception) {
            fail(exception);
        } finally {
            GL20C.glUseProgram(prevProgram);
            GL30C.glBindVertexArray(prevVao);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, prevDraw);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, prevRead);
            GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            for (int unit = 0; unit < 3; unit++) {
                GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
                GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, prevTex[unit]);
                GL33C.glBindSampler(unit, prevSampler[unit]);
            }
            GL13C.glActiveTexture(prevActive);
            GL11C.glColorMask(maskBytes[0] != 0, maskBytes[1] != 0, maskBytes[2] != 0, maskBytes[3] != 0);
            toggle(GL11C.GL_BLEND, blend);
            toggle(GL11C.GL_DEPTH_TEST, depthTest);
            toggle(GL11C.GL_STENCIL_TEST, stencil);
            toggle(GL11C.GL_CULL_FACE, cull);
            toggle(GL11C.GL_SCISSOR_TEST, scissor);
        }
    }

    private static void toggle(int cap, boolean on) {
        if (on) {
            GL11C.glEnable(cap);
        } else {
            GL11C.glDisable(cap);
        }
    }

    /**
     * Programs, VAO and framebuffers are made once, with copyProgram == 0 marking the first call.
     * Textures and the depth-stencil renderbuffer are rebuilt only when the size changes, and the
     * old ones are deleted first.
     */
    private static void ensureTargets(int w, int h) {
        if (copyProgram == 0) {
            copyProgram = program(COPY);
            mixProgram = program(VOXY_MIX);
            captureProgram = program(CAPTURE);
            blurProgram = program(BLUR);
            vao = GL45C.glCreateVertexArrays();
            frontFbo = GL45C.glCreateFramebuffers();
            frameFbo = GL45C.glCreateFramebuffers();
            voxyCopyFbo = GL45C.glCreateFramebuffers();
            outFbo = GL45C.glCreateFramebuffers();
        }

        if (w == width && h == height && frameTex != 0) {
            return;
        }

        if (frameTex != 0) {
            GL11C.glDeleteTextures(frameTex);
            GL11C.glDeleteTextures(voxyCopyTex);
            GL11C.glDeleteTextures(frontTex);
            GL30C.glDeleteRenderbuffers(frontDepth);
        }

        width = w;
        height = h;
        // Bit length of the larger side gives a full mip chain down to 1×1; for example 1920 gives
        // 11 levels.
        int levels = 32 - Integer.numberOfLeadingZeros(Math.max(w, h));
        frameTex = texture(w, h, levels);
        voxyCopyTex = texture(w, h, 1);
        frontTex = texture(w, h, 1);

        frontDepth = GL45C.glCreateRenderbuffers();
        GL45C.glNamedRenderbufferStorage(frontDepth, GL30C.GL_DEPTH24_STENCIL8, w, h);
        GL45C.glNamedFramebufferTexture(frontFbo, GL30C.GL_COLOR_ATTACHMENT0, frontTex, 0);
        GL45C.glNamedFramebufferRenderbuffer(frontFbo, GL30C.GL_DEPTH_STENCIL_ATTACHMENT,
                GL30C.GL_RENDERBUFFER, frontDepth);

        GL45C.glNamedFramebufferTexture(frameFbo, GL30C.GL_COLOR_ATTACHMENT0, frameTex, 0);
        GL45C.glNamedFramebufferTexture(voxyCopyFbo, GL30C.GL_COLOR_ATTACHMENT0, voxyCopyTex, 0);

        // Only frontFbo is checked for completeness; the exception goes back to begin, which calls
        // fail.
        int status = GL45C.glCheckNamedFramebufferStatus(frontFbo, GL30C.GL_FRAMEBUFFER);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("focus framebuffer incomplete: " + status);
        }
    }

    /**
     * Immutable RGBA8 storage with the given level count. Mipmap minification is used only when
     * there is more than one level. Clamping keeps lens and blur taps near the border from
     * wrapping to the opposite edge.
     */
    private static int texture(int w, int h, int levels) {
        int tex = GL45C.glCreateTextures(GL11C.GL_TEXTURE_2D);
        GL45C.glTextureStorage2D(tex, levels, GL11C.GL_RGBA8, w, h);
        GL45C.glTextureParameteri(tex, GL11C.GL_TEXTURE_MIN_FILTER, levels > 1 ? GL11C.GL_LINEAR_MIPMAP_LINEAR : GL11C.GL_LINEAR);
        GL45C.glTextureParameteri(tex, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GL45C.glTextureParameteri(tex, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_EDGE);
        GL45C.glTextureParameteri(tex, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_EDGE);
        return tex;
    }

    private static int program(String fragment) {
        int vs = shader(GL20C.GL_VERTEX_SHADER, VERTEX);
        int fs = shader(GL20C.GL_FRAGMENT_SHADER, fragment);
        int p = GL20C.glCreateProgram();
        GL20C.glAttachShader(p, vs);
        GL20C.glAttachShader(p, fs);
        GL20C.glLinkProgram(p);
        // After linking, the shaders are only flagged for deletion and are freed together with the
        // program.
        GL20C.glDeleteShader(vs);
        GL20C.glDeleteShader(fs);
        if (GL20C.glGetProgrami(p, GL20C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("focus shader link: " + GL20C.glGetProgramInfoLog(p));
        }

        return p;
    }

    private static int shader(int type, String source) {
        int s = GL20C.glCreateShader(type);
        GL20C.glShaderSource(s, source);
        GL20C.glCompileShader(s);
        if (GL20C.glGetShaderi(s, GL20C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("focus shader compile: " + GL20C.glGetShaderInfoLog(s));
        }

        return s;
    }

    /**
     * Turns the effect off for the rest of the session and ends the current frame, so later
     * compositeVoxy and composite calls return at once.
     */
    private static void fail(RuntimeException exception) {
        broken = true;
        frame = false;
        VoxyMapClient.LOGGER.warn("[VoxyMap] Focus edge effect is off: {}", exception.getMessage());
    }
}
