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


# ---- issue 11: scripts, texts, triggers ----
# /scripts: a pack with one entry per level (Game.startScripts): a 1-byte script count, then
# per script a 1-byte command count and its commands, each a type byte and 7 shorts (op, unit
# id, 5 arguments). Types: 1 message (op: text id, waits for fire), 2 wait (op: ms), 3 lock
# (op: HUD mode, argument 0: rate; input mode 4), 4 unlock, 165-169 and 181 the boss groups of
# Unit.executeCommand. /texts: a 1-byte count, per text a 1-byte length and its characters.
MSG, WAIT, LOCK, UNLOCK = 1, 2, 3, 4


def cmd(ctype, op=0, uid=0, *args):
    args = list(args) + [0] * (5 - len(args))
    return bytes([ctype]) + struct.pack(">7h", op, uid, *args)


def scripts(level_scripts):
    out = bytes([len(level_scripts)])
    for commands in level_scripts:
        out += bytes([len(commands)]) + b"".join(commands)
    return out


TEXTS = ["Placeholder text 0: an area trigger ran its script.",
         "Placeholder text 1: a cut-scene; the keys come back after it.",
         "Placeholder text 2: you entered the area.",
         "Placeholder text 3: the timer ran out.",
         "Placeholder text 4: the first message was read.",
         "Placeholder text 5: you left the area."]
LEVEL1_SCRIPTS = [
    [cmd(MSG, 0)],
    [cmd(LOCK, 1, 0, 4), cmd(WAIT, 1000), cmd(MSG, 1), cmd(UNLOCK)],
    [cmd(MSG, 2)],
    [cmd(MSG, 3)],
    [cmd(WAIT, 500), cmd(MSG, 4)],
    [cmd(MSG, 5)],
]
# Level 2's boss: script 0 starts its fight (command group 168, op 0, the kind-84 boss id 70),
# script 1 runs when it is beaten.
LEVEL2_SCRIPTS = [
    [cmd(168, 0, 70)],
    [cmd(MSG, 6)],
]
# 16-18 and 19-21: a chest's messages per track (Unit's kind 69 shows 16 + track, then 19 +
# track).
TEXTS += ["Placeholder text 6: the boss is beaten."] + [""] * 9 + [
    "Placeholder text %d: a chest of track %d opens." % (16 + t, t) for t in range(3)] + [
    "Placeholder text %d: the chest's gift of track %d." % (19 + t, t) for t in range(3)] + [""] * 37 + [
    "Placeholder text 59: the boss speaks.", "Placeholder text 60: the fight begins."]


def trigger(uid, ttype, col, row, stats):
    return ((uid, ttype, col * 16, row * 16), stats)


LEVEL1_UNITS += [
    # 22 area entry: on, inside, w, h, uses, script, -, blink, r, g, b, timer, shown, -, -
    trigger(60, 22, 50, 16, [1, 0, 48, 48, 0, 0, 0, 1, 240, 200, 0, -1, 0, 0, 0]),
    # 31 enter/exit: on, inside, w, h, uses, entry script, -, exit script
    trigger(61, 31, 56, 16, [1, 0, 48, 48, 0, 2, 0, 5]),
    # 22 cut-scene, used once
    trigger(62, 22, 62, 16, [1, 0, 48, 48, 1, 1, 0, 1, 0, 160, 240, -1, 0, 0, 0]),
    # 26 condition: on, script, -, tested, c 1 (a script done), d script 0, e 1
    trigger(63, 26, 70, 27, [1, 4, 0, 1, 1, 0, 1]),
    # 23 timer: on, 45 s, no random, script 3, -, no pause, -, timer, ms, saved state
    trigger(64, 23, 70, 28, [1, 45, 0, 3, 0, 0, 0, -1, 0, -1]),
]

# The boss (kind 84): x, y, -, -, animation 2, -, defeat script 1, -, -, power of its body's
# touch 10, hit points 6, its three parts (kind 85, ids 71-73, right after it). A part: -, -,
# -, -, animation 6, -, -, power of its attack poses 2 (stats[7]), 5 (8) and 6 (9), then zeros.
LEVEL2_UNITS += [
    ((70, 84, 35 * 16, 9 * 16), [35 * 16, 9 * 16, 0, 0, 2, 0, 1, 0, 0, 10, 6, 71, 72, 73]),
    ((71, 85, 31 * 16, 13 * 16), [0, 0, 0, 0, 6, 0, 0, 5, 5, 5, 0, 0, 0, 0]),
    ((72, 85, 35 * 16, 14 * 16), [0, 0, 0, 0, 6, 0, 0, 5, 5, 5, 0, 0, 0, 0]),
    ((73, 85, 39 * 16, 13 * 16), [0, 0, 0, 0, 6, 0, 0, 5, 5, 5, 0, 0, 0, 0]),
    # 22 at the arena's door, once: starts the fight (script 0)
    trigger(74, 22, 26, 1, [1, 0, 32, 28 * 16, 1, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0]),
]
# 60: the boss sheet (Game.BOSS_SHEET). Frames: 0 body, 1 part, 2 broken part, 3 attacking
# part, 4 beaten body. Animations 0-5 and 58 are the body's; part n (0-2) plays 16n + 6..21.
BOSS_ANIMS = [(1, 0)] * 6 + [(1, 1)] * 54
for n in range(3):
    for a in (7, 17, 20):
        BOSS_ANIMS[16 * n + a] = (1, 3)
    BOSS_ANIMS[16 * n + 12] = (1, 2)
BOSS_ANIMS[58] = (1, 4)
SHEETS += [None] * (61 - len(SHEETS))
SHEETS[60] = sheet([(0xFF9040C0, 48, 40), (0xFFF09020, 16, 16), (0xFF606060, 16, 16),
                    (0xFFF02020, 16, 24), (0xFF302040, 48, 40)],
                   [(0, -24, -40, 0), (1, -8, -16, 0), (2, -8, -16, 0), (3, -8, -24, 0),
                    (4, -24, -40, 0)], [(1, 0, 1), (1, 1, 0), (1, 2, 0), (1, 3, 1), (1, 4, 0)],
                   [(i, 6, 0, 0, 0) for i in range(5)], BOSS_ANIMS,
                   [(-24, -40, 48, 40), (-8, -24, 16, 24)])


def make_scripts():
    return pack([scripts(LEVEL1_SCRIPTS), scripts(LEVEL2_SCRIPTS)])


def make_texts():
    return bytes([len(TEXTS)]) + b"".join(bytes([len(t)]) + t.encode() for t in TEXTS)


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
    write("scripts", make_scripts())
    write("texts", make_texts())
