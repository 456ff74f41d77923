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


# ---- issue 10: the world (orbs, fountains, pickups, chests, switches, gates, bridges, hazards,
# crates, NPCs) in level 1 columns 48-71, rows 1-14; unit ids 40-59, route nodes 40-59 ----
# 55: the world objects' placeholder art; anim n is frame n of WORLD_ART (argb, w, h, x, y,
# frames' boxes: 4 signed bytes x, y, w, h each, the hit boxes Game.hitbox reads).
WORLD_ART = [
    (0xFFE0E040, 14, 14, -7, -7, []),   # 0 fountain full
    (0xFF606020, 14, 14, -7, -7, []),   # 1 fountain empty
    (0xFFA0A030, 14, 14, -7, -7, []),   # 2 fountain charging
    (0xFF40E0E0, 8, 8, -4, -4, []),     # 3 pickup
    (0xFF909090, 10, 10, -5, -5, []),   # 4 switch off
    (0xFF40D040, 10, 10, -5, -5, []),   # 5 switch on
    (0xFF704010, 32, 16, 0, 0, []),     # 6 gate closed
    (0xFF905828, 32, 8, 0, 0, []),      # 7 gate opening
    (0xFF302010, 32, 2, 0, 0, []),      # 8 gate open
    (0xFF905828, 32, 8, 0, 0, []),      # 9 gate closing
    (0xFF101010, 32, 32, 0, 0, []),     # 10 bridge down (a gap)
    (0xFF604830, 32, 16, 0, 0, []),     # 11 bridge rising
    (0xFFA07040, 32, 32, 0, 0, []),     # 12 bridge up
    (0xFF604830, 32, 16, 0, 0, []),     # 13 bridge falling
    (0xFFE02020, 14, 14, -7, -7, [(-7, -7, 14, 14)]),  # 14 hazard
    (0xFF8A5A2A, 16, 16, 0, 0, []),     # 15 crate
    (0xFF4A3A2A, 16, 4, 0, 12, []),     # 16 crate broken
    (0xFFB050E0, 12, 18, -6, -14, []),  # 17 NPC
    (0xFF5A8A9A, 16, 6, 0, 0, []),      # 18 strip
    (0xFFC03020, 16, 16, 0, 0, []),     # 19 barrel
    (0xFFF08020, 16, 16, 0, 0, [(-24, -24, 64, 64)]),  # 20 barrel exploding
]
# Issue 9 owns the hero's attack boxes; until its sheet 0 lands, the least the hits on gates and
# crates need: sheet 0 as the first data has it, with one hit box round the hero.
SHEETS[0] = sheet([(0xFF3070E8, 12, 20)], [(0, -6, -16, 0)], [(1, 0, 1)], [(0, 2, 0, 0, 0)],
                  [(1, 0)] * 330, anchors=[(-24, -32, 48, 48)])
SHEETS.extend([None] * (56 - len(SHEETS)))
SHEETS[55] = sheet([(a, w, h) for a, w, h, x, y, b in WORLD_ART],
                   [(i, x, y, 0) for i, (a, w, h, x, y, b) in enumerate(WORLD_ART)],
                   [(1, i, len(WORLD_ART[i][5])) for i in range(len(WORLD_ART))],
                   [(i, 3, 0, 0, 0) for i in range(len(WORLD_ART))],
                   [(1, i) for i in range(len(WORLD_ART))],
                   anchors=[box for art in WORLD_ART for box in art[5]])
# 3: chests (Unit.setState gives them this sheet): 17+track closed, 20+track opening, 33 lid,
# 34 closing, 35 the reward count-up; the other animations are blank.
CHEST_COLOURS = {17: 0xFFC08020, 18: 0xFF2080C0, 19: 0xFFC0C0C0, 20: 0xFFE0A040,
                 21: 0xFF40A0E0, 22: 0xFFE0E0E0, 33: 0xFFF0D060, 34: 0xFFC08020, 35: 0xFFF0F0A0}
SHEETS[3] = sheet([(CHEST_COLOURS.get(i, 0), 14, 12) for i in range(39)],
                  [(i, -7, -10, 0) for i in range(39)], [(1, i) for i in range(39)],
                  [(i, 3, 0, 0, 0) for i in range(39)], [(1, i) for i in range(39)])


def cell(col, row, centre=True):
    """The pixel of a cell: its centre, or its top-left corner for boxes made of cells."""
    return col * 16 + (8 if centre else 0), row * 16 + (8 if centre else 0)


def world(uid, utype, col, row, stats, centre=True):
    LEVEL1_UNITS.append(((uid, utype) + cell(col, row, centre), stats))


# tile "d": floor that is solid, under the fountains, the switch, the NPC and the crate
TILE_FLAGS[13] = 512
TILE_COLOURS[13] = 0xFF2F5D3A
# orb fountains (61): [5] charging anim, [7] 1 recharges, [8] ms, [9] stat, [10] full, [11] empty
for uid, col, stat in ((40, 50, 1), (41, 52, 0), (42, 54, 2)):
    world(uid, 61, col, 2, [0, 0, 0, 0, 0, 2, 0, 1, 3000, stat, 0, 1, 0, 0, 0, 0])
    paint(LEVEL1_MAP, col, 2, ["d"])
# a pickup (11): [0] stat, [1] amount, [4] -1, [5] anim
world(43, 11, 57, 2, [1, 10, 0, 0, -1, 3])
# chests (69): [0] track (0 health, 1 energy, 2 item), [2] script, [3] item and progress bit
world(44, 69, 50, 5, [0, 0, 0, 1, 0, 0])
world(45, 69, 53, 5, [2, 0, 0, 2, 0, 0])
# a switch (16): [0] state, [4] -1, [5] anim (off; on is the next), [6] script
world(46, 16, 56, 5, [0, 0, 0, 0, -1, 4, 46, 0, 0, 0, 0])
# an effect emitter (18) on the switch (kind 16, the same id): [0] that kind, [1] effect 3, [2]
# layer 0; it sits 10 pixels above the switch
LEVEL1_UNITS.append(((46, 18, 904, 78), [16, 3, 0]))
paint(LEVEL1_MAP, 56, 5, ["d"])
# a gate (62) of 2x1 cells: [7] 1 closes after [8] ms; anims [9] closed, [10] opening,
# [11] open, [12] closing
world(47, 62, 50, 8, [0, 0, 2, 1, 0, -1, 0, 1, 2000, 6, 7, 8, 9, 0, 0], False)
# a bridge (63) of 2x2 cells on tiles "c" (flag 1024): anims [8] down, [9] rising, [10] up,
# [11] falling
world(48, 63, 54, 8, [0, 0, 2, 2, 0, -1, 0, 0, 10, 11, 12, 13, 0], False)
paint(LEVEL1_MAP, 54, 8, ["cc", "cc"])
TILE_FLAGS[12] = 1024
TILE_COLOURS[12] = 0xFF3A4A5A
# a hazard (20) going between route nodes 40 and 41: [3] node, [5] anim, [6] damage, [10] 2
world(49, 20, 58, 8, [0, 0, 0, 40, -1, 14, 10, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0])
LEVEL1_NODES.extend([[]] * (40 - len(LEVEL1_NODES)))
LEVEL1_NODES.extend([[936, 136, 41, 0, 40, 0, -1], [1032, 136, -1, 0, 40, 0, 40]])
# a crate (21), objects[0]: [2]/[3] size, [5] anim, [9] hp, [10] broken anim, [11] 1 clears its
# tiles, [12..14] orbs of each stat, [15] -1 any hit
world(50, 21, 50, 11, [0, 0, 1, 1, -1, 15, 0, 0, 0, 1, 16, 1, 1, 2, 1, -1, 0, 0, 0], False)
paint(LEVEL1_MAP, 50, 11, ["d"])
# a barrel (21), objects[1], that explodes with power [16] 10 over the box of its anim 20
world(53, 21, 50, 13, [1, 0, 1, 1, -1, 19, 0, 0, 0, 1, 20, 1, 0, 0, 0, -1, 10, 0, 0], False)
paint(LEVEL1_MAP, 50, 13, ["d"])
# a strip (12): frame [4] repeated to the right edge of the screen along row 14
world(54, 12, 48, 14, [0, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0], False)
# a platform (50) of layout 0 (2x2 tiles of tileset kind 0) moving between route nodes 42 and 43:
# [0] tileset kind, [3] layout, [6] first node, [8] -1 no second layout, [9] 1 moves at once;
# Unit.loadState adds its other slots
world(52, 50, 58, 11, [0, 0, 0, 0, 0, 0, 42, 0, -1, 1] + [0] * 15)
LEVEL1_NODES.extend([[]] * (42 - len(LEVEL1_NODES)))
LEVEL1_NODES.extend([[928, 176, 43, 0, 30, 0, -1], [1056, 176, -1, 0, 30, 0, 42]])
# Unit.loadFrames reads layout k from entries 2k and 2k+1 of the pack names[17] (two layers:
# u8 columns, u8 rows, then the shorts column by column; the first holds the tile ids) and the
# tile flags of tileset kind k from entry 2k+1 of names[18] (a short a tile id; 2 is floor).
# a platform of type 51 (its record below) on route node 44, which links to itself: stepped on,
# it shows layout [32] and breaks [34] ms later into layout [33] (no tiles)
world(55, 50, 68, 12, [0, 0, 0, 0, 0, 0, 44, 0, -1, 0] + [0] * 22 + [0, 1, 1000, 0, 0, 0, 0], False)
LEVEL1_NODES.extend([[]] * (44 - len(LEVEL1_NODES)))
LEVEL1_NODES.append([1104, 208, 44, 0, 30, 0, -1])
NAMES.extend([""] * (20 - len(NAMES)))
NAMES[17] = "layouts"
NAMES[18] = "tilesets"
# Game.startWorld reads the platform records of level n from entry n - 1 of names[19]: per
# platform a type byte, and for 51 and 52 a count and that many shorts (Unit.loadState).
NAMES[19] = "platforms"
PLATFORM_LAYOUT = bytes([2, 2]) + struct.pack(">4h", 0, 0, 0, 0)
BROKEN_LAYOUT = bytes([2, 2]) + struct.pack(">4h", -1, -1, -1, -1)
# 56: the tiles of platform kind 0, one module a tile id.
SHEETS.extend([None] * (57 - len(SHEETS)))
SHEETS[56] = sheet([(0xFF9A7A4A, 16, 16)], [], [], [], [])
if __name__ == "__main__":
    with open(os.path.join(OUT, "layouts"), "wb") as f:
        f.write(pack([PLATFORM_LAYOUT, PLATFORM_LAYOUT, BROKEN_LAYOUT, BROKEN_LAYOUT]))
    with open(os.path.join(OUT, "platforms"), "wb") as f:
        f.write(pack([bytes([0, 51, 0]), b""]))
    with open(os.path.join(OUT, "tilesets"), "wb") as f:
        f.write(pack([b"", struct.pack(">h", 2)]))
# an NPC (1): [2] palette, [5] anim, [6] script, [10] 1 draws its shadow
world(51, 1, 54, 11, [0, 0, 0, 0, 0, 17, 51, 0, 0, 0, 1])
paint(LEVEL1_MAP, 54, 11, ["d"])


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
