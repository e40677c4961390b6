import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the sprite animations of one animation file (.dat). A file holds sequences of frames, and
 * a frame is a list of pieces cut from one image. The state of a running animation lives in the
 * caller's int[5]: [0] ticks the current frame has been shown, [1] sequence id, [2] frame index,
 * [3] times the sequence has looped, [4] frames left to play, 0 once a sequence that does not loop
 * has ended.
 *
 * File layout: byte sequences; per sequence byte loop (1 repeats), byte frames; per frame byte
 * ticks, byte pieces; per piece byte part, short srcX, srcY, width, height, offsetX, offsetY.
 */
final class AnimationPlayer {
    GameView view;

    boolean[] loops;

    byte[][] ticks;

    // [sequence][frame][piece]: part, srcX, srcY, width, height, offsetX, offsetY
    short[][][][] pieces;

    // variant drawn for each part: the piece's source moves right by variant × its width
    short[] partVariants = new short[16];

    AnimationPlayer(GameView view) {
        this.view = view;
    }

    final void load(DataInputStream in) throws IOException {
        int sequences = in.readByte();
        loops = new boolean[sequences];
        ticks = new byte[sequences][];
        pieces = new short[sequences][][][];
        for (int s = 0; s < sequences; s++) {
            loops[s] = in.readByte() == 1;
            int frames = in.readByte();
            ticks[s] = new byte[frames];
            pieces[s] = new short[frames][][];
            for (int f = 0; f < frames; f++) {
                ticks[s][f] = in.readByte();
                pieces[s][f] = new short[in.readByte()][7];
                for (int p = 0; p < pieces[s][f].length; p++) {
                    pieces[s][f][p][0] = in.readByte();
                    for (int k = 1; k < 7; k++) {
                        pieces[s][f][p][k] = in.readShort();
                    }
                }
            }
        }
        in.close();
    }

    final void reset(int sequence, int frame, int[] state) {
        state[0] = 0;
        state[1] = sequence;
        state[2] = frame;
        state[3] = 0;
        state[4] = ticks[sequence].length - frame;
    }

    final void advance(int[] state) {
        if (state[1] < 0 || state[4] == 0) {
            return;
        }
        if (++state[0] < ticks[state[1]][state[2]]) {
            return;
        }
        state[0] = 0;
        if (state[2] + 1 < ticks[state[1]].length) {
            state[2]++;
        } else if (loops[state[1]]) {
            state[2] = 0;
            state[3]++;
        } else {
            state[4] = 0;
            return;
        }
        state[4] = ticks[state[1]].length - state[2];
    }

    /** Draws the current frame with its origin at (x, y); a flip mirrors it about that origin. */
    final void draw(Graphics g, int x, int y, Image image, int[] state, boolean flipH, boolean flipV) {
        if (state[1] < 0) {
            return;
        }
        int transform = flipH ? (flipV ? 3 : 2) : (flipV ? 1 : 0);
        short[][] frame = pieces[state[1]][state[2]];
        for (int p = 0; p < frame.length; p++) {
            short[] piece = frame[p];
            int px = flipH ? x - piece[5] - piece[3] : x + piece[5];
            int py = flipV ? y - piece[6] - piece[4] : y + piece[6];
            GameView.drawImageRegion(g, px, py, piece[3], piece[4], piece[1] + partVariants[piece[0]] * piece[3],
                    piece[2], image, transform);
        }
    }

    final void setPart(int part, int layer, short variant) {
        partVariants[part] = variant;
    }
}
