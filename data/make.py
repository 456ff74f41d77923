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


# ---- issue 9: combat ----
# Attack boxes (TileMapRenderer anchors) on the hero's and the enemies' attack frames; the
# enemies' body boxes are UNIT_BOXES rows. Frame 0 is the body; frames 1 to 4 add a blade and
# its attack box facing up, down, left, right (Unit's direction index order).
BLADES = [(-3, -34, -8, -34, 16, 20), (-3, 2, -8, 2, 16, 20), (-22, -6, -26, -8, 20, 14),
          (6, -6, 6, -8, 20, 14)]


def fighter(argb, w, h, anims, attacks, shots=(0, 0), bombs=False):
    """A body frame, four attack frames, a shot frame (no box: a shot hits with its bounds) and,
    with bombs, a bomb and its blast (Unit.updateState: 72 + direction index the fuse, 76 the
    blast with its attack box, 77 + direction index kicked). Animation i shows the attack frame
    of direction index (i - first) % 4 for each range (first, end) of attacks it falls in, the
    shot frame in the range shots, else the body."""
    mods = [(argb, w, h), (0xFFF0E040, 14, 6), (0xFFF0E040, 6, 14), (0xFFF0A020, 6, 6),
            (0xFF202020, 10, 10), (0xFFF08020, 32, 32)]
    fmods = [(0, -(w >> 1), 4 - h, 0)]
    for i, (bx, by, ax, ay, aw, ah) in enumerate(BLADES):
        fmods += [(0, -(w >> 1), 4 - h, 0), (2 if i < 2 else 1, bx, by, 0)]
    fmods += [(3, -3, -3, 0), (4, -5, -10, 0), (5, -16, -24, 0)]
    frames = [(1, 0, 0)] + [(2, 1 + 2 * i, 1) for i in range(4)] + [(1, 9, 0), (1, 10, 0),
                                                                   (1, 11, 1)]
    anchors = [(ax, ay, aw, ah) for bx, by, ax, ay, aw, ah in BLADES] + [(-16, -24, 32, 32)]
    aframes = [(0, 2, 0, 0, 0)] + [(1 + i, 4, 0, 0, 0) for i in range(4)] + [
        (5, 2, 0, 0, 0), (6, 20, 0, 0, 0), (7, 6, 0, 0, 0), (6, 8, 0, 0, 0)]
    shown = [max([1 + (i - f) % 4 for f, e in attacks if f <= i < e] + [0]) for i in range(anims)]
    shown = [5 if shots[0] <= i < shots[1] else n for i, n in enumerate(shown)]
    return sheet(mods, fmods, frames, aframes,
                 [(1, {72: 6, 73: 6, 74: 6, 75: 6, 76: 7}.get(i, 8 if 77 <= i < 81 else n)
                   if bombs else n) for i, n in enumerate(shown)], anchors)


# 0: the hero; animations 26 to 93 are the attack blocks of updateSpriteFrame (phase 7), in the
# block of each stage (stage 1 adds 264, 3 adds 146, 4 adds 402).
SHEETS[0] = fighter(0xFF3070E8, 12, 20, 500, [(26 + b, 94 + b) for b in (0, 146, 264, 402)])
# 1: the enemies. State 1 (Unit.updateFrame) shows animation 58 + 4 per shot row of the kind's
# attackTable + direction index, so with one shot row (action 9 or 10) the attacks are 62 to 65
# and 58 to 61 are the shot's own animations (Unit.attack).
SHEETS[1] = fighter(0xFFD83030, 14, 18, 81, [(58, 70)], (58, 62))
# The hero's stage-1 actions (HITBOXES[1][slot]): 0-3 reach box, 5 power level, 6 hit reaction
# (1 knock-back, 2 stun), 9 combo bonus, 11-13 steps (2 = timed hold), 14 gauge. Slot 0 is the
# combo, 1 the strong lunge, 2 its held (charged) blow that stuns, 3 its quick release.
HITBOXES[1] = [[4, -8, 20, 16, 0, 3, 1, 0, 0, 1, 0, 0, -1, -1, 0, 0, 0, 0, 0],
               [4, -8, 36, 16, 0, 5, 1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0],
               [4, -8, 36, 16, 0, 9, 2, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0],
               [4, -8, 36, 16, 0, 6, 1, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0]] + HITBOXES[1][4:]


def put(table, i, row):
    """Sets row i of table, extending it with empty rows up to i."""
    table.extend([] for _ in range(i + 1 - len(table)))
    table[i] = row


def kind(k, props, attacks, sheet_id):
    """Enemy kind k: its unitProps row (kind 1's with the changes in props), attackTable rows,
    body boxes, trace shape and origin as kind 1's, and its sheet in frameIndices."""
    row = list(UNIT_PROPS[1])
    for i, v in props.items():
        row[i] = v
    put(UNIT_PROPS, k, row)
    put(ATTACK_TABLE, k, attacks)
    put(UNIT_BOXES, k, UNIT_BOXES[1])
    put(SHAPE_DATA, k, SHAPE_DATA[1])
    put(UNIT_ORIGINS, k, UNIT_ORIGINS[1])
    FRAME_INDICES[k] = sheet_id


# 34: the hero's shots (Unit.attack, stage 3): 12 + direction the shot, 16 + direction its
# impact.
SHEETS[34] = sheet([(0xFF60C0F0, 6, 6), (0xFFF0F0F0, 10, 10)], [(0, -3, -3, 0), (1, -5, -5, 0)],
                   [(1, 0), (1, 1)], [(0, 2, 0, 0, 0), (1, 3, 0, 0, 0)],
                   [(1, 0)] * 16 + [(1, 1)] * 4)
# 50: enemies with no shot row; their attacks are animations 58 to 69; the bombs they leave.
SHEETS.extend([None] * (51 - len(SHEETS)))
SHEETS[50] = fighter(0xFFB04020, 14, 18, 81, [(58, 70)], bombs=True)
# attackTable row: 0-3 reach box (along the facing, across, length, width), 4 action (0 melee
# through the frame's attack box, 9 shot, 11 charge), 5 power, 6 parameter, 7 interval, 8 weight,
# 11-13 steps, 17 sound. unitProps: 20 speed, 24-26 orbs dropped, 27 on defeat (2 a bomb).
# 1: its shot (action 9) reaches 96 pixels.
ATTACK_TABLE[1][0][2] = 96
# 2: a melee enemy: it strikes the hero within 22 pixels in front of it, and from up to 100
# pixels it chases him into line and charges 64 pixels (action 11); it acts every 600 ms and
# cannot be finished (prop 11: 0).
kind(2, {11: 0, 21: 600, 22: 600, 24: 1, 25: 1},
     [[0, -8, 22, 16, 0, 8, 0, 0, 1, 0, 0, -1, -1, -1, 0, 0, 0, -1],
      [0, -8, 100, 16, 11, 8, 0, 0, 1, 0, 0, -1, -1, -1, 64, 0, 0, -1]], 50)
LEVEL1_UNITS.append(((30, 5, 72, 264), [0, 0, 0, 2, 0, 0, 12, 0, 0, 5, 0, 0, 0]))

# 3: an enemy that strikes as kind 2 and, defeated, leaves a bomb (prop 27: 2; pool 305) that
# blows up after its fuse unless the hero kicks it.
kind(3, {11: 0, 21: 600, 22: 600, 24: 1, 27: 2}, ATTACK_TABLE[2][:1], 50)
LEVEL1_UNITS.append(((34, 5, 136, 296), [0, 0, 0, 3, 0, 0, 6, 0, 0, 5, 0, 0, 0]))

# A wave spawner (kind 29) over cells (2, 24) to (5, 26): while the hero is inside it places up
# to 2 live enemies of kind 2 with 3 hit points every 300 ms, 2 in all. Its stats: 0 on, 1 the
# hero counts as inside, 2/3 area size, 4 total, 5 live cap, 6 interval, 7 placed at a time,
# 8-11 and 15 the enemy template's 3, 4, 6, 7 and 9, 12 cut-scene (off), 13 script (none), 16.
LEVEL1_UNITS.append(((31, 29, 32, 384), [1, 1, 64, 48, 2, 2, 300, 2, 2, 0, 3, 0, 0, -1, 0, 5, 0]))

# The finisher's parameters: a completed sequence applies action 3, which defeats the enemy.
ACTION_PARAMS[0][4] = 3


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
