#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in the byte layouts Game reads:
tables (Game.loadTables), sheets (TileMapRenderer.load, a pack of sheets) and levels
(Game.startLevel, a pack of levels). Run it after changing the data below: python3 data/make.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---- byte layouts ----

def pack(entries):
    """A 2-byte entry count, then per entry its 4-byte length and its bytes (Game.packEntry)."""
    out = struct.pack(">h", len(entries))
    for e in entries:
        out += struct.pack(">i", len(e)) + e
    return out


def rows(table):
    """Game.readRows: a 1-byte row count, per row a 1-byte length and that many shorts."""
    out = bytes([len(table)])
    for row in table:
        out += bytes([len(row)]) + b"".join(struct.pack(">h", v) for v in row)
    return out


def tables(t):
    """Game.readTables: a 1-byte count, then that many rows()."""
    return bytes([len(t)]) + b"".join(rows(x) for x in t)


def sheet(modules, fmodules, frames, aframes, anims, anchors=None, palettes=((0xFF000000,),)):
    """A sheet in TileMapRenderer.load's little-endian layout. modules: (argb, w, h) filled
    rectangles; fmodules: (module, x, y, flags); frames: (fmodule count, first fmodule[, anchor
    count]); aframes: (frame, time, x, y, flags); anims: (aframe count, first aframe); anchors:
    4 signed bytes each (they set header flag 0x8000); palettes: ARGB colours (TSET_8888)."""
    flags = 1 | (0x8000 if anchors is not None else 0)
    out = b"\0\0" + struct.pack("<iH", flags, len(modules)) + b"\0"
    for argb, w, h in modules:
        out += b"\xfe" + struct.pack("<IBB", argb, w, h)
    out += struct.pack("<H", len(fmodules))
    for m, x, y, f in fmodules:
        out += struct.pack("<bhhB", m, x, y, f)
    if anchors is not None:
        out += struct.pack("<H", len(anchors)) + b"".join(struct.pack("4b", *a) for a in anchors)
    out += struct.pack("<H", len(frames))
    for fr in frames:
        out += struct.pack("<BH", fr[0], fr[1]) + (bytes([fr[2]]) if anchors is not None else b"")
    out += struct.pack("<H", len(aframes))
    for fr, t, x, y, f in aframes:
        out += struct.pack("<BBhhB", fr, t, x, y, f)
    out += struct.pack("<H", len(anims))
    for n, first in anims:
        out += struct.pack("<BH", n, first)
    out += struct.pack("<HBB", 0x8888, len(palettes), len(palettes[0]))
    for pal in palettes:
        out += b"".join(struct.pack("<I", c) for c in pal)
    out += struct.pack("<H", 0) + b"\0\0" * len(modules)
    return out


def level(sheet_id, tile_map, tile_flags, nodes, units):
    """Game.startLevel: columns, rows, sheet id, one tile id per cell column by column, the
    flags of each tile id, the route nodes (rows), then the units: id, type, x, y, stats."""
    cols, nrows = len(tile_map[0]), len(tile_map)
    out = bytes([cols, nrows, sheet_id])
    out += bytes(int(tile_map[r][c], 36) for c in range(cols) for r in range(nrows))
    out += bytes([len(tile_flags)]) + b"".join(struct.pack(">h", f) for f in tile_flags)
    out += rows(nodes) + bytes([len(units)])
    for (uid, utype, x, y), stats in units:
        out += struct.pack(">4iB", uid, utype, x, y, len(stats))
        out += b"".join(struct.pack(">i", s) for s in stats)
    return out


# ---- tables ----

NAMES = ["sheets", "levels"]
UNIT_PROPS = [
    [0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
     -1, -1, 0, 0, 0, 0, 0, 0, -1],
    [0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 100, 50, 0, -1, 25, 0, 0, 0, 0, 0, 40, 1500, 1500, 0, 0,
     1, 0, 0, -1, -1, 0, 16, 16, 16, 16, 0, -1],
]
ATTACK_TABLE = [[], [[0, -8, 16, 16, 9, 5, 0, 1000, 1, 0, 0, -1, -1, -1, 0, 0, 0, -1]]]
HERO_HITBOX = [4, -8, 20, 16, 0, 1, 5, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0]
HITBOXES = [[], [HERO_HITBOX] * 10]
UNIT_BOXES = [[[-8, -8, 16, 16], [-8, -16, 16, 16]], [[-8, -8, 16, 16], [-8, -16, 16, 16]]]
OFFSETS = [[0, 0], [0, 0]]
ACTION_DATA = [[[1500, 0, 2080, 200, 0, -1, 1]]]
ACTION_PARAMS = [[0, 0, 0, 0, 1, 10, 2, 0, 1, 0, 0, 0, 0, 0, 0]]
SPEC_TABLE = []
SHAPE_DATA = [[], [-8, -8, 16, 16, 16, 16]]
UNIT_ORIGINS = [[0, 0], [0, 0]]
# The sheet of enemy kind k at [k]; the hero's sheets at [60] and [61].
FRAME_INDICES = [-1, 1] + [-1] * 58 + [0, 0]


def make_tables():
    out = bytes([len(NAMES)]) + b"".join(bytes([len(n)]) + n.encode() for n in NAMES)
    out += rows(UNIT_PROPS) + tables(ATTACK_TABLE) + tables(HITBOXES) + tables(UNIT_BOXES)
    out += rows(OFFSETS) + tables(ACTION_DATA) + rows(ACTION_PARAMS) + rows(SPEC_TABLE)
    out += rows(SHAPE_DATA) + rows(UNIT_ORIGINS)
    out += bytes([len(FRAME_INDICES)]) + struct.pack("%db" % len(FRAME_INDICES), *FRAME_INDICES)
    return out


# ---- sheets (placeholder art: filled rectangles) ----

SHEETS = [None] * 37
# 0: the hero, one blue body frame for all 330 animations.
SHEETS[0] = sheet([(0xFF3070E8, 12, 20)], [(0, -6, -16, 0)], [(1, 0)], [(0, 2, 0, 0, 0)],
                  [(1, 0)] * 330)
# 1: the enemy, red.
SHEETS[1] = sheet([(0xFFD83030, 14, 18)], [(0, -7, -14, 0), (0, -7, -14, 0)], [(1, 0), (1, 1)],
                  [(0, 2, 0, 0, 0)], [(1, 0)] * 64)
# 2: map tiles, one module a tile id (made by make_levels from TILE_COLOURS).
# 22: the shadow marker under units.
SHEETS[22] = sheet([(0xFF142014, 14, 4)], [(0, -7, 3, 0), (0, -7, 3, 0)], [(1, 0), (1, 1)], [], [])
# 35: the hit spark.
SHEETS[35] = sheet([(0xFFF0E040, 10, 10), (0xFFF0E040, 6, 6)], [(0, -5, -13, 0), (1, -3, -11, 0)],
                   [(1, 0), (1, 1)], [(0, 2, 0, 0, 0), (1, 2, 0, 0, 0)], [(2, 0)] * 16)

# 36: the effects (Game.effectSheet): animation n is effect type n, a small square.
SHEETS[36] = sheet([(0xFFF0F0F0, 6, 6)], [(0, -3, -3, 0)], [(1, 0)], [(0, 2, 0, 0, 0)],
                   [(1, 0)] * 16)


# ---- levels ----
# A map is a list of rows, one character a cell: the tile id in base 36. TILE_FLAGS gives each
# tile id its flags (Game.tileFlags; 512 is a wall) and TILE_COLOURS its placeholder colour in
# sheet 2. paint() writes a block of rows into a map at a column and row.

TILE_FLAGS = {0: 0, 1: 512}
TILE_COLOURS = {0: 0xFF2F5D3A, 1: 0xFF8A8A80}


def paint(tile_map, col, row, block):
    for i, line in enumerate(block):
        r = tile_map[row + i]
        tile_map[row + i] = r[:col] + line + r[col + len(line):]


def room(cols, nrows):
    """A floor of cols x nrows cells inside a one-cell wall."""
    return ["1" * cols] + ["1" + "0" * (cols - 2) + "1" for _ in range(nrows - 2)] + ["1" * cols]


# Level 1: the hero starts at cell (4, 3). The inner walls of the first room stand in
# columns 0 to 23; the map goes on to the right.
LEVEL1_MAP = room(72, 30)
paint(LEVEL1_MAP, 6, 5, ["11111"])
paint(LEVEL1_MAP, 11, 8, ["1", "1", "1"])
paint(LEVEL1_MAP, 14, 14, ["111111"])
paint(LEVEL1_MAP, 5, 19, ["1", "1", "1"])
paint(LEVEL1_MAP, 11, 23, ["11111"])
LEVEL1_NODES = []
LEVEL1_UNITS = [
    # the hero: stats[13..20] health, -, energy, ... (Unit.init)
    ((0, 0, 72, 56), [0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1638400, 0, 819200, 0, 1638400,
                      819200, 1638400, 1]),
    # an enemy of kind 1: the 13-value template Unit.initStats grows
    ((1, 5, 168, 216), [0, 0, 0, 1, 0, 0, 30, 0, 0, 5, 0, 0, 0]),
]

# Level 2: a room; the hero starts at cell (4, 3).
LEVEL2_MAP = room(48, 30)
LEVEL2_NODES = []
LEVEL2_UNITS = [
    ((0, 0, 72, 56), [0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1638400, 0, 819200, 0, 1638400,
                      819200, 1638400, 1]),
]


# ---- issue 12: sounds, sprites' palettes and flips, render effects ----
def midi(notes, step=24):
    """A one-track MIDI file (format 0, 96 ticks a beat) playing notes one after another."""
    ev = b""
    for n in notes:
        ev += bytes([0, 0x90, n, 100, step, 0x80, n, 0])
    ev += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + struct.pack(">i", len(ev)) + ev


# Sound i of SoundManager's 37: a type byte (Game.getContentType: 0 is MIDI), then its bytes.
# 0 is the music (a short tune setMusic loops); every other id a short tone of its own pitch.
SOUNDS = [bytes([0]) + midi([60, 64, 67, 72, 67, 64], 48)]
SOUNDS += [bytes([0]) + midi([48 + i]) for i in range(1, 37)]
# The hero's strong attack (action slot 1, which Unit.tryMove takes when an enemy stands in its
# box and not in slot 0's, and which vibrates) reaches twice as far as the combo.
HITBOXES[1][1] = [4, -8, 40, 16] + HERO_HITBOX[4:]


def pixel_sheet(modules, fmodules, frames, aframes, anims, palettes):
    """As sheet(), with modules of 4-bit pixels (encoding 0x1600, TileMapRenderer.decodePixels):
    each a list of rows of palette indices in base 16, index 0 clear; 16 colours a palette. A
    module given as a colour is a 1x1 marker module (tile kind 1): 0xFF00FF is where
    TileMapRenderer draws the shadow (Game.drawShadow)."""
    n = len(modules)
    out = sheet([(0, 1, 1)] * n, fmodules, frames, aframes, anims, None, palettes)
    mods = b""
    tail = struct.pack("<H", 0x1600)
    for m in modules:
        if isinstance(m, int):
            mods += b"\xff" + struct.pack("<IBB", m, 1, 1)
            data = b""
        else:
            mods += b"\0" + struct.pack("<4H", 0, 0, len(m[0]), len(m))
            data = bytes.fromhex("".join(m))
        tail += struct.pack("<H", len(data)) + data
    return out[:9] + mods + out[9 + 7 * n:-2 - 2 * n] + tail


def palette(*colours):
    return (0,) + colours + (0,) * (15 - len(colours))


def hero_left(a):
    i = a - 264 if a >= 264 else a
    return i % 4 == (2 if i < 26 else 0)


def mirrored(count, left):
    """count animations of one frame; those that face left (left(i)) show it mirrored."""
    return [(1, 1 if left(i) else 0) for i in range(count)]


# 0: the hero, a body shaded on its right with an eye there, so facing left mirrors it. In a
# stage's block of animations (stage 1's from 264) the hero's come four a facing (up, down, left,
# right) from 0 and, for the attacks, from 26 (Unit.updateSpriteFrame). Palette n is what
# Unit.actionCosts gives stage n.
HERO_PIXELS = ["111111111122"] * 4 + ["111111113322"] * 2 + ["111111111122"] * 14
# Walking and running (264 + 4 to 11) bob a pixel every 3 ticks.
HERO_ANIMS = mirrored(330, hero_left)
for a in range(268, 276):
    HERO_ANIMS[a] = (2, 4 if hero_left(a) else 2)
SHEETS[0] = pixel_sheet([HERO_PIXELS, 0xFF00FF],
                        [(0, -6, -16, 0), (1, 0, -8, 0), (0, -6, -17, 0), (1, 0, -9, 0)],
                        [(2, 0), (2, 2)],
                        [(0, 2, 0, 0, 0), (0, 2, 0, 0, 1), (0, 3, 0, 0, 0), (1, 3, 0, 0, 0),
                         (0, 3, 0, 0, 1), (1, 3, 0, 0, 1)], HERO_ANIMS,
                        [palette(a, b, 0xFFFFFFFF) for a, b in (
                            (0xFF3070E8, 0xFF183878), (0xFF30B050, 0xFF185828),
                            (0xFFE8C030, 0xFF786018), (0xFFB050D0, 0xFF582868),
                            (0xFF30C8C8, 0xFF186464), (0xFFE87830, 0xFF783C18),
                            (0xFFE0E0E0, 0xFF707070))])
# 1: the enemies, shaded on the right; palette n for the kinds whose unitProps column 4 is n.
# Their facing animations come four at a time up to 57, then from 58.
ENEMY_PIXELS = ["11111111111222"] * 3 + ["11111111133222"] * 2 + ["11111111111222"] * 13
SHEETS[1] = pixel_sheet([ENEMY_PIXELS, 0xFF00FF], [(0, -7, -14, 0), (1, 0, -7, 0)],
                        [(2, 0), (2, 0)], [(0, 2, 0, 0, 0), (0, 2, 0, 0, 1)],
                        mirrored(64, lambda i: (i if i < 58 else i - 58) % 4 == 2),
                        [palette(0xFFD83030, 0xFF701818, 0xFFFFFF00),
                         palette(0xFF9040E0, 0xFF482070, 0xFFFFFF00)])

# 33: what Unit.render draws at the hero's (and a tinted enemy's) shadow module: animation n is
# the hero's attack n - 200 in stage 1 (Unit.updateQueuedAction), a plain sweep in front of him
# (n % 4 is his facing: up, down, left, right) that Game shades. Animation 432 is the hit flash of
# the hit-effect pool (kind 306): a square that grows over three frames.
SHEETS[33] = pixel_sheet([["1" * 28] * 6, ["1" * 6] * 28] + [["1" * n] * n for n in (4, 8, 12)],
                         [(0, -14, -26, 0), (0, -14, 6, 0), (1, -14, -22, 0), (1, 8, -22, 0)]
                         + [(m, -n // 2, -8 - n // 2, 0) for m, n in ((2, 4), (3, 8), (4, 12))],
                         [(1, i) for i in range(7)], [(f, 2, 0, 0, 0) for f in range(7)],
                         [(1, i % 4) for i in range(432)] + [(3, 4)] * 8, [palette(0xFFF0E8A0)])

# 36: the effects (Game.effectSheet): animation n is effect type n, a square of its own colour.
EFFECT_COLOURS = [0xFFF0F0F0, 0xFFF08080, 0xFF80F080, 0xFF8080F0, 0xFFF0F080, 0xFFF080F0,
                  0xFF80F0F0, 0xFFF0B060, 0xFFB060F0, 0xFF60F0B0, 0xFFC0C0C0, 0xFFF06060,
                  0xFF60F060, 0xFF6060F0, 0xFFF0F060, 0xFFF060F0]
SHEETS[36] = sheet([(c, 6, 6) for c in EFFECT_COLOURS], [(i, -3, -3, 0) for i in range(16)],
                   [(1, i) for i in range(16)], [(i, 2, 0, 0, 0) for i in range(16)],
                   [(1, i) for i in range(16)])


def put(table, i, row):
    """Row i of table, the table extended with empty rows up to it."""
    table.extend([[] for _ in range(i + 1 - len(table))])
    table[i] = row


# Enemy kind 20: kind 1 in palette 1, at cell (19, 7).
put(UNIT_PROPS, 20, UNIT_PROPS[1][:4] + [1] + UNIT_PROPS[1][5:])
for t in (ATTACK_TABLE, SHAPE_DATA, UNIT_BOXES, UNIT_ORIGINS):
    put(t, 20, t[1])
FRAME_INDICES[20] = 1
LEVEL1_UNITS.append(((80, 5, 19 * 16 + 8, 7 * 16 + 8), [0, 0, 0, 20, 0, 0, 30, 0, 0, 5, 0, 0, 0]))


def make_levels():
    flags = [TILE_FLAGS.get(i, 0) for i in range(max(TILE_FLAGS) + 1)]
    SHEETS[2] = sheet([(TILE_COLOURS.get(i, 0xFF2F5D3A), 16, 16) for i in range(len(flags))],
                      [], [], [], [])
    return pack([level(2, LEVEL1_MAP, flags, LEVEL1_NODES, LEVEL1_UNITS),
                 level(2, LEVEL2_MAP, flags, LEVEL2_NODES, LEVEL2_UNITS)])


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    write("levels", make_levels())
    write("tables", make_tables())
    write("sheets", pack([s or b"" for s in SHEETS]))
    write("sounds", pack(SOUNDS))
