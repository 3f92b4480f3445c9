#!/usr/bin/env python3
"""Writes the blank placeholder resources the game loads from /01/ on the class path.

Run from the project root:  python3 tools/placeholders.py
Output: src/main/resources/01/ (flat-colour PNGs, font.bin, help.bin, one .bin per fighter,
short quiet MIDI files). Deterministic: the same bytes on every run. Standard library only.
Layouts follow the loader code; see shared/design/resources.md (A.1-A.3).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', '01')
NAMES = 'ryu ken ehonda chunli blanka zangief guile dhalsim balrog vega sagat bison'.split()
# Block counts per fighter (fighterFrameData): rows, lists, boxes, parts, layout, cpu, quote1, quote2, ending.
COUNTS = [(52, 51, 89, 22, 33, 34, 51, 61, 494), (52, 51, 89, 13, 26, 34, 41, 48, 359),
          (52, 37, 62, 25, 79, 34, 66, 31, 401), (52, 55, 96, 28, 50, 34, 38, 63, 369),
          (52, 38, 60, 12, 31, 34, 32, 38, 542), (52, 41, 73, 15, 53, 34, 45, 40, 496),
          (52, 44, 83, 15, 45, 34, 29, 37, 783), (52, 45, 68, 14, 57, 34, 49, 39, 411),
          (52, 32, 60, 12, 48, 34, 50, 17, 1), (52, 39, 69, 11, 36, 34, 31, 39, 1),
          (52, 42, 75, 12, 33, 34, 67, 42, 1), (52, 47, 86, 14, 59, 34, 44, 42, 1)]
WIDTH = [41, 41, 62, 49, 54, 56, 43, 49, 43, 58, 49, 62]  # fighterBoxes[f][2], the sprite width
COLOURS = [(230, 230, 230), (200, 40, 40), (60, 90, 200), (60, 140, 230), (60, 170, 60), (170, 60, 40),
           (120, 140, 60), (210, 150, 60), (90, 90, 110), (200, 170, 180), (150, 100, 60), (130, 40, 150)]


def put(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(rel, w, h, rgb):
    """One flat RGB colour, 8 bits per channel, no drawing."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    put(rel + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(rel):
    """Format 0, one track: one quiet note for 4 s (768 ticks at 96/quarter, 120 bpm), then end of track."""
    track = bytes([0, 0x90, 60, 16, 0x86, 0x00, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    put(rel + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# Animation rows: [frame ids (box lists) ..., col 5 end mode, col 6 frame count, col 7 speed, col 8 attack value].
def loop(frames, speed, value=0):  # mode 0: loops; a move started as an action returns to idle at its end
    return frames + [frames[-1]] * (5 - len(frames)) + [0, len(frames), speed, value]


def chain(frames, state, nxt, speed=160, value=0):  # mode 3: at the end set state (255 = keep), go to nxt
    return frames + [frames[-1]] * (3 - len(frames)) + [state, nxt, 3, len(frames), speed, value]


def special(nxt, frames=(0,), speed=160, value=0):  # wind-up that hands over to a scripted row in state 4
    return chain(list(frames), 4, nxt, speed, value)


# Box lists: 0 body, 1 body + hit, 2 crouch body, 3 crouch body + low hit,
# 4 unhittable body + hit band (held moves: a hit there would freeze the fighter), 5 unhittable body (throws).
END = chain([0], 0, 0, 200)
THROW = {45: special(46, [5, 5]), 46: loop([5], 160, 12)}
RYU = {32: special(33), 33: loop([0], 400), 34: special(20, speed=400), 35: loop([5], 200),
       36: special(37, speed=400), 37: loop([1], 100, 12), 38: loop([0], 100), **THROW}
SLAPS = {32: special(33), 33: loop([1], 300, 6), 34: special(35), 35: loop([1], 300, 6), 36: END,
         37: special(38, speed=300)}
SPECIALS = [RYU, RYU,
            {**SLAPS, 38: loop([4], 200, 10), 39: special(40, [5], 300, 4), 40: loop([5], 300, 2), **THROW},
            {**SLAPS, 38: loop([4], 200, 8), 39: END, 40: loop([1], 100, 10), 41: loop([0], 100), 42: END,
             45: special(46, [5, 5]), 46: loop([5, 5], 160, 12)},
            {32: loop([1], 300, 8), 33: loop([1], 300, 8), 34: loop([1], 300, 8), 35: loop([4], 200, 10),
             36: loop([4], 200, 10), 37: loop([4], 200, 10), 38: special(39, [5], 300, 4), 39: loop([5], 300, 2),
             40: loop([0], 160)},
            {32: loop([1], 200, 10), 33: loop([5] * 5, 100, 14), 34: special(35, [5] * 3, 120),
             35: loop([5], 100, 14), 36: loop([0], 200), 37: loop([5] * 5, 100, 14), 38: special(39, [5], 300, 4),
             39: loop([5] * 3, 200, 2), 40: loop([5] * 4, 100), 41: loop([5, 5], 200, 14),
             42: special(43, [5], 300, 4), 43: loop([5] * 3, 200, 2), 45: special(46, [5]), 46: loop([5], 160, 14)},
            {32: loop([0], 160), 33: loop([1], 100, 12), **THROW},
            {32: special(33), 33: loop([0], 160), 34: special(35), 35: loop([0], 200), 36: loop([1], 100, 8),
             37: special(38, [5], 300), 38: loop([5], 300), 39: loop([5], 160), 40: loop([1], 100, 8), **THROW},
            {32: loop([1], 200, 10), 33: loop([1], 200, 12), 34: loop([1], 200, 10), 35: loop([1], 200, 12),
             36: loop([0, 0, 1, 1, 0], 120, 12), 37: loop([0, 0, 1, 1, 0], 120, 12), 38: loop([0, 0, 1, 1, 0], 120, 12),
             39: special(40, [5], 300), 40: loop([5, 5], 300), 41: loop([5], 200)},
            {32: special(33, [5], 300), 33: loop([4], 200, 10), 34: loop([0], 200), 35: loop([0], 100),
             36: loop([0], 100), 37: loop([1], 200, 12), **THROW},
            {32: special(33), 33: loop([0], 400), 34: special(35), 35: loop([0], 400), 36: special(37, [1], 200, 10),
             37: loop([1], 200, 10), 38: special(39, speed=400), 39: loop([1], 100, 12), **THROW},
            {32: special(33, [5], 300), 33: loop([4], 200, 10), 34: loop([0], 200), 35: special(36, [5], 300),
             36: loop([4], 200, 10), 37: loop([1], 100, 10), 38: loop([0, 0, 0], 200), 39: loop([1], 200, 10),
             40: loop([1], 200, 10), 41: loop([1], 200, 10), 42: loop([0], 100), **THROW}]


def anim_rows(f):
    rows = {i: chain([0], 0, 0, 80) for i in range(52)}  # unused rows end at once in idle
    rows.update({0: loop([0], 100), 1: loop([0], 100), 5: loop([2], 300), 6: loop([2], 30), 7: loop([0], 30),
                 8: chain([2], 1, 5, 400), 9: chain([0], 2, 20, 200), 10: chain([0], 0, 0, 200), 20: loop([0], 100),
                 27: loop([0], 30), 28: loop([2], 30), 29: loop([0], 0), 30: loop([2], 0), 31: chain([2], 0, 0, 50),
                 44: chain([0, 0], 255, 29, 105), 47: loop([0], 100), 48: loop([0], 30), 49: loop([0], 100),
                 50: loop([0], 30), 51: loop([0], 100)})
    for i, action in enumerate([2, 3, 4, 14, 15, 16, 21, 22, 23, 24, 25, 26]):
        rows[action] = loop([1, 0], 80, (6, 9, 12)[i % 3])
    for i, action in enumerate([11, 12, 13, 17, 18, 19]):
        rows[action] = loop([3, 2], 80, (6, 9, 12)[i % 3])
    rows.update(SPECIALS[f])
    return [rows[i] for i in range(52)]


def fighter_bin(f):
    c = COUNTS[f]
    w = WIDTH[f]
    name = NAMES[f].upper().encode()

    def text(s, n):
        return s[:n - 1].ljust(n, b'\0')

    def block(rows, count, width, fmt):
        rows = rows + [[0] * width] * (count - len(rows))
        return b''.join(struct.pack('>%d%s' % (width, fmt), *r) for r in rows)
    lists = [[0, 0, 0, 0, 1], [0, 1, 0, 0, 2], [2, 0, 0, 0, 1], [2, 3, 0, 0, 2], [4, 5, 0, 0, 2], [4, 0, 0, 0, 1]]
    boxes = [[0, 0, w, 80, 0, 0, 0], [0, 0, w + 40, 24, 0, -36, 11], [0, 24, w, 56, 0, 0, 0],
             [0, 0, w + 40, 16, 0, -4, 11], [0, 0, w, 80, 0, 0, 3], [0, 0, w + 16, 8, 0, -24, 4]]
    sky = COLOURS[f]
    parts = [[255, sky[0] // 2, sky[1] // 2, sky[2] // 2, 0], [255, 90, 70, 40, 0], [0, 0, 32, 32, 0]]
    layout = [[0, 0, 150], [1, 150, 42], [2, 200, 24], [255, 0, 0]]
    cpu = [[20, 0, 10, 0]] * 6 + [[20, 1, 5, 0]] * 6 + [[40, 2, 3, 0]] * 6 + [[4, 0, 20, 0]] * 2 + [[30, 0, 6, 0]] * 10 \
        + [[0, 0, 20, 0], [0, 0, 20, 0], [0, 0, 4, 0], [0, 0, 4, 0]]
    return (text(b'Placeholder win quote.', c[6]) + text(name + b' WINS.', c[7])
            + text(b'Placeholder ending for ' + name + b'.~The end.' if c[8] > 1 else b'', c[8])
            + block(anim_rows(f), c[0], 9, 'h') + block(lists, c[1], 5, 'b') + block(boxes, c[2], 7, 'h')
            + block(parts, c[3], 5, 'h') + block(layout, c[4], 3, 'h') + block(cpu, c[5], 4, 'b'))


def help_bin():
    pages = [(0, 'INTRO'), (674, 'ADVANCED'), (1234, 'LEGEND'), (1999, 'RYU'), (2091, 'KEN'), (2183, 'E.HONDA'),
             (2312, 'CHUN LI'), (2506, 'BLANKA'), (2627, 'ZANGIEF'), (2902, 'GUILE'), (2997, 'DHALSIM')]
    data = bytearray(3136)
    for offset, title in pages:
        page = (title + '~No help text yet.').encode() + b'\0'
        data[offset:offset + len(page)] = page
    return bytes(data)


def main():
    light = (220, 220, 220)
    # Sizes cover every region the code cuts (resources.md A.1): font cells 9x8 and 6x7, 8 per row,
    # cells 0..64; gn_common covers effects 9-12 (hit and throw sparks) and effect 4; gn_ sheets cover
    # their projectile/overlay effect frames (mirrored draws throw outside the image).
    for name, w, h, rgb in [('font', 72, 72, light), ('font_sm', 48, 63, light), ('multi', 85, 50, (200, 60, 60)),
                            ('capcom', 95, 40, light), ('title', 160, 108, (40, 40, 120)),
                            ('world', 159, 92, (30, 90, 150)), ('flags', 30, 88, (200, 200, 60)),
                            ('faces', 264, 60, (180, 140, 100)), ('gn_common', 94, 177, (255, 220, 120)),
                            ('shadows', 133, 49, (24, 24, 24)), ('ryu/gn_ryu', 63, 50, (120, 180, 255)),
                            ('blanka/gn_blanka', 88, 87, (120, 255, 255)), ('guile/gn_guile', 91, 39, (255, 255, 120)),
                            ('dhalsim/gn_dhalsim', 95, 177, (255, 140, 40)), ('sagat/gn_sagat', 98, 28, (255, 120, 60)),
                            ('bison/gn_bison', 140, 113, (200, 80, 255)), ('bison/ex_bison', 80, 80, COLOURS[11])]:
        png(name, w, h, rgb)
    for f, name in enumerate(NAMES):
        png('%s/ch_%s' % (name, name), 80, 80, COLOURS[f])  # body boxes W x 80, hit band W+16 wide
        png('%s/bg_%s' % (name, name), 32, 32, (250, 200, 80))  # the one 32x32 stage part
        put('%s/%s.bin' % (name, name), fighter_bin(f))
        midi('%s/%s' % (name, name))
    for name in ['logo', 'title', 'select', 'versus', 'taunt']:
        midi(name)
    put('font.bin', bytes(716))  # every glyph entry 0 = no glyph
    put('help.bin', help_bin())


if __name__ == '__main__':
    main()
