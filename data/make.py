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
    out = b"\0\0" + struct.pack("<iH", flags, len(modules))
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


# The GroundRect of each Change-View trigger (kind 28), by the trigger's id.
GROUND_RECTS = {}


def level(sheet_id, tile_map, tile_flags, nodes, units):
    """Game.startLevel: columns, rows, sheet id, one tile id per cell column by column, the
    flags of each tile id, the route nodes (rows), then the units: id, type, x, y, stats, and
    after a Change-View trigger's stats its GroundRect record (Unit.applyChangeView: type 28,
    two bytes, two shorts, a 1-byte count and that many shorts)."""
    cols, nrows = len(tile_map[0]), len(tile_map)
    out = bytes([cols, nrows, sheet_id])
    out += bytes(int(tile_map[r][c], 36) for c in range(cols) for r in range(nrows))
    out += bytes([len(tile_flags)]) + b"".join(struct.pack(">h", f) for f in tile_flags)
    out += rows(nodes) + bytes([len(units)])
    for (uid, utype, x, y), stats in units:
        out += struct.pack(">4iB", uid, utype, x, y, len(stats))
        out += b"".join(struct.pack(">i", s) for s in stats)
        if utype == 28:
            r = GROUND_RECTS[uid]
            out += bytes([28, 0, 0]) + struct.pack(">hhB", 0, 0, len(r))
            out += b"".join(struct.pack(">h", v) for v in r)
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

# ---- level flow ----
# Tiles: 2 a pit (flag 1, Game.PIT_TILE, and 32, a gap that stops a walk at its edge; a hop
# that ends on it falls in), 3 marks a checkpoint or exit, 4 a door (both plain floor).
TILE_FLAGS[2], TILE_FLAGS[3], TILE_FLAGS[4] = 33, 0, 0
TILE_COLOURS[2], TILE_COLOURS[3], TILE_COLOURS[4] = 0xFF000000, 0xFFE0C040, 0xFF8050C0
# Level 1: a closed room (columns 15-16, rows 1-7) reached through the door at (13, 3); the exit
# to level 2 at (16, 6) is inside it. The checkpoint at (8, 2); the pit at (12, 6) and (12, 7),
# walled behind, so a run along rows 6 and 7 hops at its edge and the hop ends in it.
paint(LEVEL1_MAP, 14, 1, ["1111", "1001", "1001", "1001", "1001", "1031", "1001", "1111"])
paint(LEVEL1_MAP, 8, 2, ["3"])
paint(LEVEL1_MAP, 13, 3, ["4"])
paint(LEVEL1_MAP, 12, 6, ["21", "21"])
# Route nodes used as spawn points (Game.spawnPoint): 0 below the checkpoint, 1 in the room.
LEVEL1_NODES += [[136, 72, -1, 0, 0, 0, -1], [248, 56, -1, 0, 0, 0, -1]]
# kind 24 stats: enabled, inside, -, -, spawn node, area x, y, w, h, -, -, -, level, facing,
# section; kind 27 (Unit.update): enabled, inside, w, h, door kind (0: the up key), 5-14 the
# side view's zone and box, then the door's target: 15 level (-1 this one), 16 spawn node,
# 17 facing; kind 23 (Unit.updateTrigger): enabled, seconds, random ms, script, -, pause, -,
# timer, ms, saved state.
LEVEL1_UNITS += [
    ((10, 24, 128, 32), [1, 0, 0, 0, 0, 0, 0, 16, 16, 0, 0, 0, 1, 16388, 0]),
    ((11, 27, 208, 48), [1, 0, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 4112]),
    ((12, 24, 256, 96), [1, 0, 0, 0, -1, 0, 0, 16, 16, 0, 0, 0, 2, 16388, -1]),
    ((13, 23, 96, 16), [1, 600, 0, -1, 0, 0, 0, -1, 0, -1]),
]
# A touch trigger (kind 30) at (10, 2): stats enabled, -, w, h, door (Game.doors index),
# touched, -, the door's animation. Touched with no checkpoint saved it pauses the level's
# flow (Game.setPaused): the doors stay shut and the timed triggers hold.
LEVEL1_UNITS.append(((14, 30, 160, 32), [1, 0, 16, 16, 0, 0, 0, 0]))
# Level 2: a door at (8, 3) back into level 1's closed room.
paint(LEVEL2_MAP, 8, 3, ["4"])
LEVEL2_UNITS.append(((10, 27, 128, 48), [1, 0, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 16388]))
# Sheet 40: the hints (Game.showHint), animation n is hint n: a yellow bar.
SHEETS += [None] * (41 - len(SHEETS))
SHEETS[40] = sheet([(0xFFF0D020, 40, 8)], [(0, -20, -4, 0)], [(1, 0)], [(0, 2, 0, 0, 0)], [(1, 0)] * 4)


# ---- the hero (a gap to hop, the side view, a block, a hook target) ----
# 5: a gap (0x2000: the walk stops at it, a run hops over it, Unit.handleCollision lands past it)
TILE_FLAGS[5] = 0x2000
TILE_COLOURS[5] = 0xFF203C78
paint(LEVEL1_MAP, 28, 2, ["55"] * 5)
# The side view: a room (columns 34-46, rows 9-20) entered from the left through a doorway in
# rows 17-19, with a ledge to jump onto. The Change-View trigger (kind 28) fills the doorway
# column 35; its GroundRect (the camera's rectangle) is the room.
paint(LEVEL1_MAP, 34, 9, ["1" * 13] + ["1" + "0" * 11 + "1"] * 7 + ["0" * 12 + "1"] * 3 + ["1" * 13])
paint(LEVEL1_MAP, 42, 17, ["1111"])
# The floor goes on out of the doorway, so the side view's walk leaves the GroundRect there. It
# is tile 6, solid (flag 2) but no edge (512) to hang from and drop through (Unit.isPathClear),
# as the ledge is.
TILE_FLAGS[6] = 2
TILE_COLOURS[6] = 0xFF8A8A80
paint(LEVEL1_MAP, 31, 20, ["6" * 15])
# Trigger stats: 0 enabled, 1 hero inside, 2 and 3 width and height (pixels), then 6 to 8 unused.
LEVEL1_UNITS.append(((20, 28, 35 * 16, 17 * 16), [1, 0, 15, 47, 0, 0, 0, 0, 0]))
GROUND_RECTS[20] = [34 * 16, 9 * 16, 13 * 16 - 1, 12 * 16 - 1]
# The hero's stages 0-6 (Unit.stage): attack rows (hitboxes[stage], the box grows with the
# stage) and origin offsets. Unit.placeSprite and updateSpriteFrame add each stage's block start
# in the hero's sheet (stage 3: 146, 1: 264, 4: 402, the others 0).
for s in (0, 2, 3, 4, 5, 6):
    while len(HITBOXES) <= s:
        HITBOXES.append([])
    HITBOXES[s] = [[4, -8, 12 + 4 * s, 16, 0, 1 + s, 5, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0]] * 10
    while len(OFFSETS) <= s:
        OFFSETS.append([])
    OFFSETS[s] = [0, 0]
STAGE_BLOCK_STARTS = [0, 146, 264, 402, 540]
# A block (kind 13) to push and pull at cell (30, 12): stats 2 and 3 its size in cells, 4 and 5
# its animation (-1: 5), 6 no script, 9 push, 10 pull, 11 it takes control (Unit.canTakeControl).
LEVEL1_UNITS.append(((21, 13, 30 * 16, 12 * 16), [0, 0, 1, 1, -1, 0, -1, 0, 0, 1, 1, 1]))
# A corridor (columns 25-29) leads the hero square onto the block's row.
paint(LEVEL1_MAP, 25, 11, ["11111", "00000", "11111"])
SHEETS.extend([None] * (47 - len(SHEETS)))
SHEETS[46] = sheet([(0xFF8A6030, 16, 16)], [(0, 0, 0, 0)], [(1, 0)], [(0, 2, 0, 0, 0)], [(1, 0)])
# The hook: a gap (columns 34-36, rows 1-8) and beyond it a post at (38, 4), in reach on the
# screen, to which Unit.locateCell clips its scan; tile 7: 0x1000 marks the cell it finds (0x40
# clear: top-down), 512 makes it solid.
paint(LEVEL1_MAP, 34, 1, ["555"] * 8)
TILE_FLAGS[7] = 0x1200
TILE_COLOURS[7] = 0xFFE0C040
paint(LEVEL1_MAP, 38, 4, ["7"])
# 9: the hook's aiming line (Unit.render, phase 22): frame 0 its dot, 1 to 8 its arrow.
SHEETS[9] = sheet([(0xFFF0E040, 4, 4), (0xFFF0E040, 8, 8)], [(0, -2, -2, 0), (1, -4, -4, 0)],
                  [(1, 0)] + [(1, 1)] * 8, [(0, 2, 0, 0, 0)], [(1, 0)])
# The side view's hook target: tile 8 at (40, 12), 0x1000 the cell Unit.locateCell finds, 0x40
# a side-view cell (the scan there asks for it), not solid. A jump from the bar or the ledge
# toward it with fire held finds it (112 px ahead, up to a body height over the hero's head);
# he swings under it (phase 22) to the same height on its far side.
TILE_FLAGS[8] = 0x1040
TILE_COLOURS[8] = 0xFFE0C040
paint(LEVEL1_MAP, 40, 12, ["8"])
# The swing: a bar (a platform, kind 50, of layout 2: 2x1 floor tiles of tileset kind 0) goes
# along row 15 of the side-view room between route nodes 20 and 21, out of a jump's reach from
# the floor and never over the ledge; a jump from the ledge's edge lands on it at its right end.
# Its left end stops a body's width (16 px) short of the room's left wall: a hero who lets go
# of it (phase 10) is left in its box, which pushes him out along its motion (Unit.update's
# platform push), and against the wall that push crushed him (phase 6).
# [3] layout, [6] first node, [8] -1 no second layout, [9] 1 moves at once, [11] 1 the hero who
# hangs from it swings as it goes (Unit.advance, phase 10). Its record (type 0) comes first in
# the level's platform records.
BAR_LAYOUT = bytes([2, 1]) + struct.pack(">2h", 0, 0)
LEVEL1_UNITS.append(((22, 50, 40 * 16, 15 * 16), [0, 0, 0, 2, 0, 0, 20, 0, -1, 1, 0, 1] + [0] * 13))
LEVEL1_NODES.extend([[]] * (20 - len(LEVEL1_NODES)))
LEVEL1_NODES.extend([[592, 248, 21, 0, 30, 0, -1], [656, 248, -1, 0, 30, 0, 20]])


# ---- sounds, sprites' palettes and flips, render effects ----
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


def pixel_sheet(modules, fmodules, frames, aframes, anims, palettes, anchors=None):
    """As sheet(), with modules of 4-bit pixels (encoding 0x1600, TileMapRenderer.decodePixels):
    each a list of rows of palette indices in base 16, index 0 clear; 16 colours a palette. A
    module given as a colour is a 1x1 marker module (tile kind 1): 0xFF00FF is where
    TileMapRenderer draws the shadow (Game.drawShadow)."""
    n = len(modules)
    out = sheet([(0, 1, 1)] * n, fmodules, frames, aframes, anims, anchors, palettes)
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
    return out[:8] + mods + out[8 + 7 * n:-2 - 2 * n] + tail


def palette(*colours):
    return (0,) + colours + (0,) * (15 - len(colours))


def hero_left(a):
    i = a - max(b for b in STAGE_BLOCK_STARTS if b <= a)
    return i % 4 == (2 if i < 26 else 0)


def mirrored(count, left):
    """count animations of one frame; those that face left (left(i)) show it mirrored."""
    return [(1, 1 if left(i) else 0) for i in range(count)]


# 0: the hero (sheetIndices 60 and 61), a body shaded on its right with an eye there, so facing
# left mirrors it. In a stage's block of animations (STAGE_BLOCK_STARTS) the hero's come four a facing (up, down, left,
# right) from 0 and, for the attacks, from 26 (Unit.updateSpriteFrame). Palette n is what
# Unit.actionCosts gives stage n.
HERO_PIXELS = ["111111111122"] * 4 + ["111111113322"] * 2 + ["111111111122"] * 14
# Walking and running (4 to 11 of each stage's block) bob a pixel every 3 ticks.
HERO_ANIMS = mirrored(STAGE_BLOCK_STARTS[-1], hero_left)
for b in STAGE_BLOCK_STARTS[:-1]:
    for a in range(b + 4, b + 12):
        HERO_ANIMS[a] = (2, 4 if hero_left(a) else 2)
HERO_SHEET = [[HERO_PIXELS, 0xFF00FF],
              [(0, -6, -16, 0), (1, 0, -8, 0), (0, -6, -17, 0), (1, 0, -9, 0)],
              [(2, 0), (2, 2)],
              [(0, 2, 0, 0, 0), (0, 2, 0, 0, 1), (0, 3, 0, 0, 0), (1, 3, 0, 0, 0),
               (0, 3, 0, 0, 1), (1, 3, 0, 0, 1)], HERO_ANIMS,
              [palette(a, b, 0xFFFFFFFF) for a, b in (
                  (0xFF3070E8, 0xFF183878), (0xFF30B050, 0xFF185828),
                  (0xFFE8C030, 0xFF786018), (0xFFB050D0, 0xFF582868),
                  (0xFF30C8C8, 0xFF186464), (0xFFE87830, 0xFF783C18),
                  (0xFFE0E0E0, 0xFF707070))]]
SHEETS[0] = pixel_sheet(*HERO_SHEET)
# 1: the enemies, shaded on the right; palette n for the kinds whose unitProps column 4 is n.
# Their facing animations come four at a time up to 57, then from 58.
ENEMY_PIXELS = ["11111111111222"] * 3 + ["11111111133222"] * 2 + ["11111111111222"] * 13
ENEMY_SHEET = [[ENEMY_PIXELS, 0xFF00FF], [(0, -7, -14, 0), (1, 0, -7, 0)],
               [(2, 0), (2, 0)], [(0, 2, 0, 0, 0), (0, 2, 0, 0, 1)],
               mirrored(64, lambda i: (i if i < 58 else i - 58) % 4 == 2),
               [palette(0xFFD83030, 0xFF701818, 0xFFFFFF00),
                palette(0xFF9040E0, 0xFF482070, 0xFFFFFF00)]]
SHEETS[1] = pixel_sheet(*ENEMY_SHEET)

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
# Type 10 is a wave's (Game.WAVE_EFFECT): the wave's cut-scene lasts one play of it, 2 s.
EFFECT_COLOURS = [0xFFF0F0F0, 0xFFF08080, 0xFF80F080, 0xFF8080F0, 0xFFF0F080, 0xFFF080F0,
                  0xFF80F0F0, 0xFFF0B060, 0xFFB060F0, 0xFF60F0B0, 0xFFC0C0C0, 0xFFF06060,
                  0xFF60F060, 0xFF6060F0, 0xFFF0F060, 0xFFF060F0]
SHEETS[36] = sheet([(c, 6, 6) for c in EFFECT_COLOURS], [(i, -3, -3, 0) for i in range(16)],
                   [(1, i) for i in range(16)],
                   [(i, 26 if i == 10 else 2, 0, 0, 0) for i in range(16)],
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


# ---- scripts, texts, triggers ----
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
# touch 10, hit points 30 (a third a stage: a sweep takes 3 to 5, so each stage takes hits), its
# three parts (kind 85, ids 71-73, right after it). A part: -, -, -, -, animation 6, -, -, power
# of its attack poses 2 (stats[7]), 5 (8) and 6 (9), then zeros.
LEVEL2_UNITS += [
    ((70, 84, 35 * 16, 9 * 16), [35 * 16, 9 * 16, 0, 0, 2, 0, 1, 0, 0, 10, 30, 71, 72, 73]),
    ((71, 85, 31 * 16, 13 * 16), [0, 0, 0, 0, 6, 0, 0, 5, 5, 5, 0, 0, 0, 0]),
    ((72, 85, 35 * 16, 14 * 16), [0, 0, 0, 0, 6, 0, 0, 5, 5, 5, 0, 0, 0, 0]),
    ((73, 85, 39 * 16, 13 * 16), [0, 0, 0, 0, 6, 0, 0, 5, 5, 5, 0, 0, 0, 0]),
    # 22 at the arena's door, once: starts the fight (script 0)
    trigger(74, 22, 26, 1, [1, 0, 32, 28 * 16, 1, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0]),
]
# A wave spawner with its cut-scene (kind 29, stats[12] 1) over cells (24, 26) to (25, 27), the
# corner of level 2 (stats as the level-1 wave's): one kind-2 enemy; once it is placed the camera
# turns to the spawner until the cut-scene ends (Game.updateWaves).
LEVEL2_UNITS.append(((75, 29, 24 * 16, 26 * 16), [1, 1, 32, 32, 1, 1, 300, 1, 2, 0, 3, 0, 1, -1, 0,
                                                  5, 0]))
# The walker (kind 80, id 78) in level 2: stats x, y, -, -, animation, zeros, then its grab
# timer and lock handle (20, 21) none, so that its start (Unit.clearTarget) frees no other timer;
# Unit.spawn grows them by 28. Script 2 (trigger 77's) sends it (command group 181, op 1, start
# at once) to the route node WALK_NODE: off the ground tiles (Game.isGrounded) it rises there,
# breaks through (animation 16 + facing), starts music 0 (group 181) and runs script 3, then
# walks with the camera (state 2).
WALK_NODE = len(LEVEL2_NODES)
LEVEL2_NODES.append([38 * 16, 22 * 16, -1, 0, 0, 0, -1])
LEVEL2_UNITS += [
    ((78, 80, 44 * 16, 22 * 16), [44 * 16, 22 * 16] + [0] * 18 + [-1, -1]),
    trigger(77, 22, 40, 18, [1, 0, 32, 32, 1, 2, 0, 0, 0, 0, 0, -1, 0, 0, 0]),
]
LEVEL2_SCRIPTS += [[cmd(181, 1, 78, WALK_NODE, 500, 3, -1, 1)], [cmd(MSG, 10), cmd(169, 0, 69)]]
TEXTS[10] = "Placeholder text 10: the walker broke through."
# 62: the walker's sheet (Game.WALKER_SHEET): 40 frames of its body, each with two boxes (the
# anchors approachTarget and walkTo read); animation a shows frame a % 40.
SHEETS += [None] * (63 - len(SHEETS))
SHEETS[62] = sheet([(0xFF40A040, 32, 40)], [(0, -16, -40, 0)], [(1, 0, 2)] * 40,
                   [(i, 4, 0, 0, 0) for i in range(40)], [(1, a % 40) for a in range(110)],
                   [(-16, -40, 16, 40), (0, -40, 16, 40)] * 40)
# The swarm, set going by script 3 (command group 169, op 0): its leader (kind 86, id 69; stats
# -, -, -, -, animation, -, -, -, its nine posts' ids, sound) routes from post to post with its
# seven followers (kind 88, one id 79: the leader finds them by their place after it) on the
# moves of Unit.actionTable; its posts (kind 87, ids 60-68: -, -, -, -, animation, -, -, hit
# points, the columns and rows of tiles they mark, state) in three rows (13, 16 and 19), above
# the walker's catch at holder 79 and its fall at route node DOWN, whose bodies (row 22, 40
# pixels high) would hide a post of row 21. Caught at holder 79 the walker also bears its anchor
# on its head (x 504 to 536, y 272 to 352), so the middle post of row 19 stands beside it, in
# column 31, not 33.
POST_CELLS = [(29 + 4 * (i % 3), 13 + 3 * (i // 3)) for i in range(9)]
POST_CELLS[7] = (31, 19)
LEVEL2_UNITS += [((69, 86, 33 * 16, 16 * 16), [0, 0, 0, 0, 0, 0, 0, 0] + list(range(60, 69)) + [0])]
LEVEL2_UNITS += [((79, 88, 33 * 16, 16 * 16), [0, 0, 0, 0, 0, 0, 0, 0])] * 7
LEVEL2_UNITS += [((60 + i, 87, c * 16, r * 16), [0, 0, 0, 0, 12, 0, 0, 1, 0, 0, 0, 0])
                 for i, (c, r) in enumerate(POST_CELLS)]
# A post flashes (state 2) while the leader heads for it; then the hero's hits take its hit
# points (stats[7], 1) and dispose of it (state 5), and the leader routes to another. With one
# post left the leader routes to its first (stats[8], id 60, which it picks for no other route)
# and, there, is beaten (state 3, no longer drawn) and hides Game.units[8] (state 6): a fixed
# index that is that post, so post 60 stands at index 8 of level 2's units.
POST0 = [u for u in LEVEL2_UNITS if u[0][:2] == (60, 87)][0]
LEVEL2_UNITS.remove(POST0)
LEVEL2_UNITS.insert(8, POST0)
# The walker's anchor holder (kind 81, id 79: the followers, found by their place, share it, so
# it stands before them): stats -, -, -, -, -, -, -, the walker's id 78, side 0, its two anchors
# (kind 15, ids 74 and 75 among the anchors: the one drawn at its heading, the one that moves),
# route node HOLD_NODE (its heading, path value 2, the next node), the time its moving anchor
# takes to its heading (stats[14], 1000 ms), state 0. Script 3 ends with
# command group 166 (op 0, argument 1): the moving anchor goes to the heading node, the other
# plays animation 16 and the holder starts (state 1), where it catches the walker's head.
HOLD_NODE = len(LEVEL2_NODES)
LEVEL2_NODES += [[32 * 16, 25 * 16, HOLD_NODE + 1, 0, 0, 0, -1], [35 * 16, 25 * 16, -1, 0, 0, 0, -1]]
LEVEL2_UNITS.insert(LEVEL2_UNITS.index(((79, 88, 33 * 16, 16 * 16), [0] * 8)),
                    ((79, 81, 32 * 16, 25 * 16), [0] * 7 + [78, 0, 74, 75, HOLD_NODE, 0, 0, 1000] + [0] * 2))
LEVEL2_UNITS += [((74 + i, 15, 32 * 16, 25 * 16), [0] * 11 + [1] + [0] * 13) for i in range(2)]
LEVEL2_SCRIPTS[3].append(cmd(166, 0, 79, 1))
# ---- the walker's pull and defeat ----
# A second holder (105, side 1, anchors 106 and 107) stands right of the first (side 0): the
# walker caught by one walks between them (stats[28]/[29], the holders' inner edges). Script 3
# starts it too. Side 0's pull key is right (0x1010), side 1's left (0x408), so side 1's heading
# (its anchor pulled out) lies left of its node.
HOLD_B = len(LEVEL2_NODES)
LEVEL2_NODES += [[42 * 16, 25 * 16, HOLD_B + 1, 0, 0, 0, -1], [39 * 16, 25 * 16, -1, 0, 0, 0, -1]]
HOLDERS = [u for u in LEVEL2_UNITS if u[0][:2] == (79, 81)]
LEVEL2_UNITS.insert(LEVEL2_UNITS.index(HOLDERS[0]) + 1,
                    ((105, 81, 42 * 16, 25 * 16), [0] * 7 + [78, 1, 106, 107, HOLD_B, 0, 0, 1000] + [0] * 2))
HOLDERS.append(LEVEL2_UNITS[LEVEL2_UNITS.index(HOLDERS[0]) + 1])
LEVEL2_UNITS += [((106 + i, 15, 42 * 16, 25 * 16), [0] * 11 + [1] + [0] * 13) for i in range(2)]
LEVEL2_SCRIPTS[3].append(cmd(166, 0, 105, 1))
# Script 3 also leaves the walker its lunge alone (group 165, op 3, argument 1: stats[26] 1): its
# stomp (state 7) knocks the hero into the side view's hang (phase 10) and a fall (25) that this
# top-down arena has no ground to end.
LEVEL2_SCRIPTS[3].append(cmd(165, 3, 78, 1))
# The pull (command group 166, argument 2, a holder at rest, state 2): the hero takes its
# anchor (phase 20); holding the pull key draws it out toward the heading in stats[12] ms, letting
# go lets it back in stats[13] ms, fire lets it go (state 1): it flies back to the holder's node
# and, on the way, catches the walker's head when it is shown in the holder's box (a head
# breaking through there). So a pull trigger (22) beside each holder sends the walker to break
# through at the holder (group 165, op 1, at once, route node, 500 ms, no script, facing by the
# code) and gives the hero the rope: 104 for holder 79 (script 6), 108 for holder 105 (script 7).
# A script runs once a level (Game.runScript), so each holder is pulled once.
for h in HOLDERS:
    h[1][12:14] = [800, 600]
AT_A, AT_B, DOWN = len(LEVEL2_NODES), len(LEVEL2_NODES) + 1, len(LEVEL2_NODES) + 2
LEVEL2_NODES += [[32 * 16, 22 * 16, -1, 0, 0, 0, -1], [42 * 16, 22 * 16, -1, 0, 0, 0, -1],
                 [37 * 16, 22 * 16, -1, 0, 0, 0, -1]]
LEVEL2_UNITS += [trigger(104, 22, 33, 24, [1, 0, 32, 32, 0, 6, 0, 0, 0, 0, 0, -1, 0, 0, 0]),
                 trigger(108, 22, 40, 24, [1, 0, 32, 32, 0, 7, 0, 0, 0, 0, 0, -1, 0, 0, 0])]
LEVEL2_SCRIPTS.extend([[]] * (5 - len(LEVEL2_SCRIPTS)))
LEVEL2_SCRIPTS += [[cmd(MSG, 12)],
                   [cmd(165, 1, 78, AT_A, 500, -1, -1, 1), cmd(166, 0, 79, 2)],
                   [cmd(165, 1, 78, AT_B, 500, -1, -1, 1), cmd(166, 0, 105, 2)]]
# The walker caught by the second holder while the first holds it is pulled down at route node
# DOWN (its stats[7]) and lies there (state 10); fire beside it climbs it (the hero's phase 20):
# a left or right struggle (5 presses a step, its animations 88-89 or 93-94 by its frame in 76),
# then down twice a frame of its climb (79) to the last, and it is beaten: its defeat script
# (stats[6], 5, Unit.playCue) shows text 12.
WALKER = [u for u in LEVEL2_UNITS if u[0][:2] == (78, 80)][0]
WALKER[1][6:8] = [5, DOWN]
TEXTS[12] = "Placeholder text 12: the walker is beaten."
# 62, the walker's sheet again: frame 40 the walker lying down. Animation 76 (lying, 4 frames:
# Unit's climb start takes its frame % 2 as the struggle's steps), 79 its climb (3 frames), 81,
# 83, 88-89, 93-94 and 98-99 lie; its breaks (16-17, bound 48-49) and their ends (20-21, 52-53)
# and the head's (18-19, 22-23) last 13 ticks (a second) each, a holder's time to catch.
WALK_AFRAMES = [(i, 4, 0, 0, 0) for i in range(40)] + [(40, 4, 0, 0, 0), (40, 4, 0, -2, 0)] + [
    (40, 4, 0, 0, 0), (40, 4, 0, -2, 0), (40, 0, 0, 0, 0), (40, 0, 0, -4, 0), (40, 0, 0, -8, 0),
    (0, 13, 0, 0, 0)]
WALK_ANIMS = [(1, a % 40) for a in range(110)]
WALK_ANIMS[76], WALK_ANIMS[79] = (4, 40), (3, 44)
for a in (81, 83, 88, 89, 93, 94, 98, 99):
    WALK_ANIMS[a] = (1, 40)
for a in (16, 17, 18, 19, 20, 21, 22, 23, 48, 49, 52, 53):
    WALK_ANIMS[a] = (1, 47)
SHEETS[62] = sheet([(0xFF40A040, 32, 40), (0xFF306030, 40, 20)], [(0, -16, -40, 0), (1, -20, -20, 0)],
                   [(1, 0, 2)] * 40 + [(1, 1, 2)], WALK_AFRAMES, WALK_ANIMS,
                   [(-16, -40, 16, 40), (0, -40, 16, 40)] * 41)
# 70: the holders' sheet (Game.HOLDER_SHEET): a post; animations 0-3 side 0, 4-7 side 1
# (Unit.applyFrame), each with its catching box over the walker's head height (Unit's kind 81:
# the head must lie in the box on the holder's side, below its top).
SHEETS += [None] * (71 - len(SHEETS))
SHEETS[70] = sheet([(0xFFC0A060, 16, 48)], [(0, -8, -48, 0)], [(1, 0, 1), (1, 0, 1)],
                   [(0, 2, 0, 0, 0), (1, 2, 0, 0, 0)], [(1, 0)] * 4 + [(1, 1)] * 4,
                   [(-24, -90, 64, 50), (-40, -90, 64, 50)])
# 63: the swarm's sheet (Game.SWARM_SHEET): animations 0-11 its body (a box the followers hit
# the hero with), 12-19 a post (Unit.setPostState by its state): 12 at rest (grey), 13 the swarm
# on it (blue), 14 rising and 17 lowering (pale, dim), 15 flown to, where hits take it
# (flashing yellow and red), 16 the swarm leaving it (orange), 18 breaking (red), 19 destroyed
# (black). Frame n + 1 is post colour n.
POST_COLOURS = [0xFF8080A0, 0xFF4060C0, 0xFFC0C0E0, 0xFFF0E040, 0xFFE04020, 0xFF602020, 0xFFE09040,
                0xFF606080, 0xFF202020]
SHEETS += [None] * (64 - len(SHEETS))
SHEETS[63] = sheet([(0xFFE06020, 14, 14)] + [(c, 16, 16) for c in POST_COLOURS],
                   [(0, -7, -7, 0)] + [(m, -8, -8, 0) for m in range(1, 10)],
                   [(1, 0, 1)] + [(1, f, 0) for f in range(1, 10)],
                   [(0, 2, 0, 0, 0)] + [(f, 3, 0, 0, 0) for f in range(1, 10)],
                   [(1, 0)] * 12 + [(1, 1), (1, 2), (1, 3), (2, 4), (1, 7), (1, 8), (2, 5), (1, 9)],
                   [(-7, -7, 14, 14)])
# 60: the boss sheet (Game.BOSS_SHEET). Frames: 0 body, 1 part, 2 broken part, 3 attacking
# part, 4 beaten body. Animations 0-5 and 58 are the body's; part n (0-2) plays 16n + 6..21:
# 12 as it goes out (pose 10), and 10, 13 and 14 in pose 10 when the body poses (Unit.setPose).
BOSS_ANIMS = [(1, 0)] * 6 + [(1, 1)] * 54
for n in range(3):
    for a in (7, 17, 20):
        BOSS_ANIMS[16 * n + a] = (1, 3)
    for a in (10, 12, 13, 14):
        BOSS_ANIMS[16 * n + a] = (1, 2)
BOSS_ANIMS[58] = (1, 4)
SHEETS += [None] * (61 - len(SHEETS))
SHEETS[60] = sheet([(0xFF9040C0, 48, 40), (0xFFF09020, 16, 16), (0xFF606060, 16, 16),
                    (0xFFF02020, 16, 24), (0xFF302040, 48, 40)],
                   [(0, -24, -40, 0), (1, -8, -16, 0), (2, -8, -16, 0), (3, -8, -24, 0),
                    (4, -24, -40, 0)], [(1, 0, 1), (1, 1, 0), (1, 2, 0), (1, 3, 1), (1, 4, 0)],
                   [(i, 6, 0, 0, 0) for i in range(5)], BOSS_ANIMS,
                   [(-24, -40, 48, 40), (-8, -24, 16, 24)])


# Level 1, rows 21-28: a door (kind 27, id 65: doors[1], after the level-flow door) that the one-shot
# touch (30: on, -, w, h, door index, touched, -, animation) opens; the group-cleared trigger
# (32: on, script, -, spawner index, defeated) on the level-1 wave (scriptObjects[0]); a gate tally
# (33: on, rise script, -, gate stat, compare mode, value, threshold, once, drop script, -; its
# tally and side grow at level start) on the state (stat 15) of gate 47, whose stats[5]
# names it: open (0) counts, and the count reaching 1 runs its script; and a counter of tallies
# (36: on, script, -, marker index, state, count).
LEVEL1_UNITS += [
    ((65, 27, 52 * 16, 25 * 16), [1, 0, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 16388]),
    trigger(66, 30, 50, 24, [1, 0, 32, 32, 1, 0, 0, 1]),
    trigger(67, 32, 49, 27, [1, 6, 0, 0, 2]),
    trigger(68, 33, 66, 27, [1, 7, 0, 15, 0, 0, 1, 0, -1, 0]),
    trigger(69, 36, 67, 27, [1, 8, 0, -1, 1, 1]),
]
LEVEL1_SCRIPTS += [[cmd(MSG, 7)], [cmd(MSG, 8)], [cmd(MSG, 9)]]
TEXTS[7:10] = ["Placeholder text 7: the wave is cleared.", "Placeholder text 8: the gates are set.",
               "Placeholder text 9: the tallies are counted."]
# 61: the door prompt (Game.PROMPT_SHEET; hudSprites[5] plays 24, 25 or 27 above a door) and the
# doors a kind-30 trigger opens: animation 0 closed, 1 opening.
SHEETS += [None] * (62 - len(SHEETS))
SHEETS[61] = sheet([(0xFF806040, 16, 16), (0xFF201810, 16, 16), (0xFFF0F0F0, 8, 8)],
                   [(0, 0, 0, 0), (1, 0, 0, 0), (2, -4, -12, 0)], [(1, 0), (1, 1), (1, 2)],
                   [(0, 2, 0, 0, 0), (0, 4, 0, 0, 0), (1, 2, 0, 0, 0), (2, 2, 0, 0, 0)],
                   [(1, 0), (2, 1)] + [(1, 0)] * 22 + [(1, 3)] * 4)


# ---- the platform trigger (25) and the chain boss (83) ----
# Level 1: a platform of type 52 (id 70; its record [52, 0] second in the level's platform
# records, after the bar) waits on route node 30 (52, 21) until the hero steps on it, carries
# him to node 31 (60, 21) and stops there (Unit.updateTargetRoute). The kind-25 trigger (id 71:
# on, script, -, platform index, wanted node, count) runs its script (text 11) once a platform
# has reached node 31 (stats[23]); it counts (stats[5] 1) rather than naming its platform in
# stats[3], which Unit.decayTimers counts down while it is above 0.
LEVEL1_UNITS.append(((70, 50, 51 * 16, 20 * 16), [0, 0, 0, 0, 0, 0, 30, 0, -1, 0] + [0] * 15))
LEVEL1_NODES.extend([[]] * (30 - len(LEVEL1_NODES)))
LEVEL1_NODES.extend([[52 * 16, 21 * 16, 31, 0, 60, 0, -1], [60 * 16, 21 * 16, -1, 0, 60, 0, 30]])
LEVEL1_UNITS.append(trigger(71, 25, 60, 20, [1, len(LEVEL1_SCRIPTS), 0, -1, 31, 1]))
LEVEL1_SCRIPTS.append([cmd(MSG, 11)])
TEXTS[11] = "Placeholder text 11: the platform reached its stop."

# Level 2: the chain boss (kind 83, id 100) at (14, 14): Game.startChains makes its 19 pieces
# (Unit.spawnUnits: kind-50 platforms of layout stats[8 + 2i], tileset kind stats[7]) and route
# nodes, and Unit.updateByType puts them on its path 0. Its stats: 7 the pieces' tileset kind
# (9: sheet 65, Game.PLATFORM_TILES + 9; its tile 0 is floor, flag 2), 8-45 each piece's layout
# (0: 2x2 tiles) and stats[10], 46-49 its assists (kind-15 ids, -1 none); Unit.spawn grows 24
# slots. The assists, props on the ring, get on the piece under them (Game.preUpdate) and ride
# it until the break drops them (to 0, 0).
LEVEL2_UNITS += [
    ((100, 83, 14 * 16, 14 * 16), [0] * 7 + [9] + [0] * 38 + [101, 102, -1, -1]),
    ((101, 15, 8 * 16, 14 * 16), [0] * 5 + [21, -1] + [0] * 4 + [1] + [0] * 13),
    ((102, 15, 20 * 16, 14 * 16), [0] * 5 + [21, -1] + [0] * 4 + [1] + [0] * 13),
    # 22 area entry on the way from the hero's start, once: script 4
    trigger(103, 22, 1, 7, [1, 0, 96, 32, 1, 4, 0, 0, 0, 0, 0, -1, 0, 0, 0]),
]
# Script 4 switches the chain to path 1 (command group 167, op 0: path, loop), takes out its
# assists one by one (op 2: the HUD's B counts those left) and breaks it (op 1: its pieces
# drop out), then shows text 13.
LEVEL2_SCRIPTS.extend([[]] * (5 - len(LEVEL2_SCRIPTS)))
LEVEL2_SCRIPTS[4] = [cmd(167, 0, 100, 1, 1), cmd(WAIT, 6000), cmd(167, 2, 100, 101), cmd(WAIT, 2000),
                     cmd(167, 2, 100, 102), cmd(167, 1, 100), cmd(MSG, 13)]
TEXTS[13] = "Placeholder text 13: the chain is broken."


import math


def chain_frame(radius, turn):
    """The 19 anchors (a piece's top-left from the chain's origin, and its size) of a ring."""
    out = []
    for k in range(19):
        a = 2 * math.pi * k / 19 + math.radians(turn)
        out.append((round(radius * math.cos(a)) - 16, round(radius * math.sin(a)) - 16, 32, 32))
    return out


# 64: the chain's paths (Game.CHAIN_SHEET): animation 0 a ring of radius 96 turning 60 degrees a
# point, 1 s each (aframe time 13, in 1/13 s), animation 1 the ring pulsing between radius 96
# and 48.
CHAIN_FRAMES = [chain_frame(96, 60 * f) for f in range(6)] + [chain_frame(96, 0), chain_frame(48, 0)]
SHEETS += [None] * (66 - len(SHEETS))
SHEETS[64] = sheet([(0, 1, 1)], [], [(0, 0, 19)] * 8, [(f, 13, 0, 0, 0) for f in range(8)],
                   [(6, 0), (2, 6)], [a for f in CHAIN_FRAMES for a in f])
# 65: the tiles of the pieces (tileset kind 9): 0 a piece, 1 a broken one.
SHEETS[65] = sheet([(0xFFB04060, 16, 16), (0xFF402028, 16, 16)], [(0, 0, 0, 0)], [(1, 0)],
                   [(0, 2, 0, 0, 0)], [(1, 0)])


def make_scripts():
    return pack([scripts(LEVEL1_SCRIPTS), scripts(LEVEL2_SCRIPTS)])


def make_texts():
    return bytes([len(TEXTS)]) + b"".join(bytes([len(t)]) + t.encode() for t in TEXTS)


# ---- combat ----
# Attack boxes (TileMapRenderer anchors) on the hero's and the enemies' attack frames; the
# enemies' body boxes are UNIT_BOXES rows. Frame 0 is the body; frames 1 to 4 add a blade and
# its attack box facing up, down, left, right (Unit's direction index order). Up and down reach
# 34 pixels from his feet, so a lunge (HITBOXES[1][1]) hits what its box hands it either way.
BLADES = [(-3, -34, -8, -34, 16, 20), (-3, 20, -8, 2, 16, 32), (-22, -6, -26, -8, 20, 14),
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


def armed(base, anims, attacks, shots=(0, 0), blade=True):
    """A pixel sheet (pixel_sheet's arguments in base: its frames draw the body and its shadow
    module first) with four attack frames added, each the body, its shadow module and a blade
    with its attack box, facing up, down, left, right, and a shot frame (no box: a shot hits
    with its bounds); facing left shows the right one mirrored, body, blade and box, as walking
    left mirrors the body. Animation i shows the attack frame of direction index (i - first) % 4
    for each range (first, end, 4) of attacks it falls in, (i - first) % 2 + 2 (left, right) for
    each range (first, end, 2), the last such range winning, the shot frame in the range shots, else
    what base gives it (base's own animations repeat past their end). Without blade the attack
    frames show no blade (the hero's attack draws its sweep, sheet 33, at the shadow module)."""
    mods, fmods, frames, aframes, base_anims, palettes = base
    body = fmods[frames[0][1]:frames[0][1] + 2]
    mods = mods + [["3" * 14] * 6, ["3" * 6] * 14, ["3" * 6] * 6]
    n = len(mods)
    frames = [f + (0,) for f in frames]
    first = len(frames)
    fmods = list(fmods)
    for i, (bx, by, ax, ay, aw, ah) in enumerate(BLADES):
        frames.append((3 if blade else 2, len(fmods), 1))
        fmods += body + [(n - 2 if i < 2 else n - 3, bx, by, 0)]
    frames.append((1, len(fmods), 0))
    fmods.append((n - 1, -3, -3, 0))
    anchors = [(ax, ay, aw, ah) for bx, by, ax, ay, aw, ah in BLADES]
    at = len(aframes)
    aframes = aframes + [(first + (3 if i == 2 else i), 4, 0, 0, 1 if i == 2 else 0) for i in range(5)]
    out = []
    for i in range(anims):
        d = [(i - f) % n + 4 - n for f, e, n in attacks if f <= i < e]
        if shots[0] <= i < shots[1]:
            out.append((1, at + 4))
        elif d:
            out.append((1, at + d[-1]))
        else:
            out.append(base_anims[i % len(base_anims)])
    return pixel_sheet(mods, fmods, frames, aframes, out, palettes, anchors)


# 0: the hero; animations 26 to 93 and the quick blow's 102 to 105 are the attack blocks of
# updateSpriteFrame (phase 7), in the block of each stage (stage 1 adds 264, 3 adds 146, 4 adds
# 402): four a facing, but the jump attack's (slots 7 and 8, the side view's), 66 to 77, come two
# a facing, left and right.
SHEETS[0] = armed(HERO_SHEET, STAGE_BLOCK_STARTS[-1],
                  [(26 + b, 94 + b, 4) for b in STAGE_BLOCK_STARTS[:-1]]
                  + [(66 + b, 78 + b, 2) for b in STAGE_BLOCK_STARTS[:-1]]
                  + [(102 + b, 106 + b, 4) for b in STAGE_BLOCK_STARTS[:-1]], blade=False)
# 1: the enemies. State 1 (Unit.updateFrame) shows animation 58 + 4 per shot row of the kind's
# attackTable + direction index, so with one shot row (action 9 or 10) the attacks are 62 to 65
# and 58 to 61 are the shot's own animations (Unit.attack).
SHEETS[1] = armed(ENEMY_SHEET, 81, [(58, 70, 4)], (58, 62))
# The hero's stage-1 actions (HITBOXES[1][slot]): 0-3 reach box, 5 power level, 6 hit reaction
# (1 knock-back, 2 stun), 9 combo bonus, 11-13 steps (1 = a move of gauge pixels, 2 = timed
# hold), 14 gauge. Slot 0 is the combo, 1 the strong lunge (Unit.tryMove takes it when an enemy
# stands in its box and not in slot 0's; it vibrates): its first step moves him 16 pixels on, so
# his frame's attack box reaches the far end of its box; 2 its held (charged) blow that stuns, 3
# its quick release, both chosen in the lunge's pause (step 2, timed): their first step moves him
# on (gauge 32, about 20 to 28 pixels as the frames fall) after the enemy that the lunge's hit
# knocked back about 20 pixels, to 40 to 52 pixels off, past the reach of a blow (34) from where
# he stands.
HITBOXES[1] = [[4, -8, 20, 16, 0, 3, 1, 0, 0, 1, 0, 0, -1, -1, 0, 0, 0, 0, 0],
               [4, -8, 36, 16, 0, 5, 1, 0, 0, 0, 0, 1, 2, 0, 16, 0, 0, 0, 0],
               [4, -8, 36, 16, 0, 9, 2, 0, 0, 0, 0, 1, -1, -1, 32, 0, 0, 0, 0],
               [4, -8, 36, 16, 0, 6, 1, 0, 0, 0, 0, 1, -1, -1, 32, 0, 0, 0, 0]] + HITBOXES[1][4:]


def kind(k, props, attacks, sheet_id):
    """Enemy kind k: its unitProps row (kind 1's with the changes in props), attackTable rows,
    body boxes, trace shape and origin as kind 1's, and its sheet in sheetIndices."""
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
# impact; 0 to 11 and 20 to 25 are what Unit.render draws at his shadow module in stage 3.
SHEETS[34] = sheet([(0xFF60C0F0, 6, 6), (0xFFF0F0F0, 10, 10)], [(0, -3, -3, 0), (1, -5, -5, 0)],
                   [(1, 0), (1, 1)], [(0, 2, 0, 0, 0), (1, 3, 0, 0, 0)],
                   [(1, 0)] * 16 + [(1, 1)] * 4 + [(1, 0)] * 6)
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
# 8-11 and 15 the enemy template's 3, 4, 6, 7 and 9, 12 cut-scene (on), 13 script (none), 16.
LEVEL1_UNITS.append(((31, 29, 32, 384), [1, 1, 64, 48, 2, 2, 300, 2, 2, 0, 3, 0, 1, -1, 0, 5, 0]))
# Its cut-scene starts when the wave appears (Game.updateWaves ends it); the kind-32
# trigger 67 runs its script once the spawner's wave of 2 is cleared.

# The finisher's parameters: a completed sequence applies action 3, which defeats the enemy.
ACTION_PARAMS[0][4] = 3

# 4: a side-view enemy (tile flag 64: Unit.tickUnit sets its stats[40] to 2, so it walks on the
# floor and fights only while the hero is in the side view). It strikes as kind 2. Tile a (flag
# 64) fills the right end of the side-view room's ledge, where it stands at cell (45, 16): the
# jumps, the ledge's left end, the bar, the swing and the ring are played before it, and a jump
# attack on the ledge, whose ceiling is high, reaches it.
kind(4, {11: 0, 21: 600, 22: 600, 24: 1}, ATTACK_TABLE[2][:1], 50)
TILE_FLAGS[10] = 64
TILE_COLOURS[10] = 0xFF2F4D5A
paint(LEVEL1_MAP, 44, 16, ["aa"])
LEVEL1_UNITS.append(((32, 5, 45 * 16 + 8, 16 * 16 + 8), [0, 0, 0, 4, 0, 0, 12, 0, 0, 5, 0, 0, 0]))

# Stage 3 (Unit.attack: actions 1 and 7 shoot, sheet 34, pool 300): its strong action (slot 1,
# 12 energy) winds up in facing 0 and shoots when facing 1 has played (Unit.handleState), so
# its row takes facing 1 (column 12).
HITBOXES[3][1] = HITBOXES[3][1][:12] + [0] + HITBOXES[3][1][13:]


# ---- the world (orbs, fountains, pickups, chests, switches, gates, bridges, hazards,
# crates, NPCs) in level 1 columns 48-71, rows 1-14; unit ids 40-59, route nodes 40-59 ----
# 55: the world objects' placeholder art; anim n is frame n of WORLD_ART (argb, w, h, x, y,
# frames' boxes: 4 signed bytes x, y, w, h each, the hit boxes Game.hitbox reads); each frame
# lasts 3 ticks, the barrel's blast (20) 13, a second, which is how long it strikes.
WORLD_ART = [
    (0xFFE0E040, 14, 14, 1, 1, []),     # 0 fountain full
    (0xFF606020, 14, 14, 1, 1, []),     # 1 fountain empty
    (0xFFA0A030, 14, 14, 1, 1, []),     # 2 fountain charging
    (0xFF40E0E0, 8, 8, -4, -4, []),     # 3 pickup
    (0xFF909090, 10, 10, 3, 3, []),     # 4 switch off
    (0xFF40D040, 10, 10, 3, 3, []),     # 5 switch on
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
    (0xFFB050E0, 12, 18, 2, -2, []),    # 17 NPC
    (0xFF5A8A9A, 16, 6, 0, 0, []),      # 18 strip
    (0xFFC03020, 16, 16, 0, 0, []),     # 19 barrel
    (0xFFF08020, 16, 16, 0, 0, [(-24, -24, 64, 64)]),  # 20 barrel exploding
    (0xFF30C0A0, 10, 10, -5, -5, []),   # 21 prop
]
SHEETS.extend([None] * (56 - len(SHEETS)))
SHEETS[55] = sheet([(a, w, h) for a, w, h, x, y, b in WORLD_ART],
                   [(i, x, y, 0) for i, (a, w, h, x, y, b) in enumerate(WORLD_ART)],
                   [(1, i, len(WORLD_ART[i][5])) for i in range(len(WORLD_ART))],
                   [(i, 13 if i == 20 else 3, 0, 0, 0) for i in range(len(WORLD_ART))],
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


# tile "d": floor that is solid, under the crate and the barrel
TILE_FLAGS[13] = 512
TILE_COLOURS[13] = 0xFF2F5D3A
# tile "e": the cells of the units the hero faces and taps with fire (Game.findPointed): solid,
# with the bit 1024 that Unit.canReachWithMask finds before him. Each such unit stands on the
# top-left corner of its area of [2] x [3] cells and takes control while [11] != 0.
TILE_FLAGS[14] = 1024
TILE_COLOURS[14] = 0xFF2F5D3A
# orb fountains (61): [2]/[3] area, [5] charging anim, [7] 1 recharges, [8] ms, [9] stat,
# [10] full anim, [11] empty anim (not 0, so they are pointed), [15] -1 no charge timer
for uid, col, stat in ((40, 50, 1), (41, 52, 0), (42, 54, 2)):
    world(uid, 61, col, 2, [0, 0, 1, 1, 0, 2, 0, 1, 3000, stat, 0, 1, 0, 0, 0, -1], False)
    paint(LEVEL1_MAP, col, 2, ["e"])
# a pickup (11): [0] stat, [1] amount, [4] -1, [5] anim
world(43, 11, 57, 2, [1, 10, 0, 0, -1, 3])
# chests (69): [0] track (0 health, 1 energy, 2 item), [2] script, [3] item and progress bit
world(44, 69, 50, 5, [0, 0, 0, 1, 0, 0])
world(45, 69, 53, 5, [2, 0, 0, 2, 0, 0])
# a switch (16): [0] state, [2]/[3] area, [4] -1, [5] anim (off; on is the next), [6] script,
# [11] 1 pointed
world(46, 16, 56, 5, [0, 0, 1, 1, -1, 4, 46, 0, 0, 0, 0, 1], False)
# an effect emitter (18) on the switch (kind 16, the same id): [0] that kind, [1] effect 3, [2]
# layer 0; it sits 10 pixels above the switch
LEVEL1_UNITS.append(((46, 18, 904, 78), [16, 3, 0]))
paint(LEVEL1_MAP, 56, 5, ["e"])
# a gate (62) of 2x1 cells: [5] its tally (the kind-33 trigger 68), [7] 1 closes after [8] ms;
# anims [9] closed, [10] opening, [11] open, [12] closing
world(47, 62, 50, 8, [0, 0, 2, 1, 0, 68, 0, 1, 2000, 6, 7, 8, 9, 0, 0], False)
# a bridge (63) of 2x2 cells that rises while a block pushed onto it gives one of its cells
# flag 1024 ([7] 0: one is enough): anims [8] down, [9] rising, [10] up, [11] falling; the block
# (13, as the hero's block: [2]/[3] size, [9] push, [10] pull, [11] takes control) stands left of it
world(48, 63, 54, 8, [0, 0, 2, 2, 0, -1, 0, 0, 10, 11, 12, 13, 0], False)
world(56, 13, 53, 8, [0, 0, 1, 1, -1, 0, -1, 0, 0, 1, 1, 1], False)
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
# a platform (50) of layout 0 (2x2 tiles of tileset kind 0) moving between route nodes 42 and 43,
# waiting 1500 ms at each, where the hero steps on (a moving one pushes him):
# [0] tileset kind, [3] layout, [6] first node, [8] -1 no second layout, [9] 1 moves at once;
# Unit.loadState adds its other slots
world(52, 50, 58, 11, [0, 0, 0, 0, 0, 0, 42, 0, -1, 1] + [0] * 15)
LEVEL1_NODES.extend([[]] * (42 - len(LEVEL1_NODES)))
LEVEL1_NODES.extend([[928, 176, 43, 1500, 30, 0, -1], [1056, 176, -1, 1500, 30, 0, 42]])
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
        f.write(pack([PLATFORM_LAYOUT, PLATFORM_LAYOUT, BROKEN_LAYOUT, BROKEN_LAYOUT, BAR_LAYOUT, BAR_LAYOUT]))
    with open(os.path.join(OUT, "platforms"), "wb") as f:
        f.write(pack([bytes([0, 52, 0, 0, 51, 0, 0]), b""]))
    with open(os.path.join(OUT, "tilesets"), "wb") as f:
        f.write(pack([b"", struct.pack(">h", 2)] + [b""] * 17 + [struct.pack(">h", 2)]))
# an NPC (1): [2] palette (render) and, with [3], area; [5] anim, [6] script, [10] 1 draws its
# shadow, [11] 1 pointed
world(51, 1, 54, 11, [0, 0, 1, 1, 0, 17, 51, 0, 0, 0, 1, 1], False)
paint(LEVEL1_MAP, 54, 11, ["e"])
# a prop (15) on the moving platform, which carries it: [5] anim, [6] no script, [11] 1 drawn
# plainly (0: with render flag 4 and parameter [24])
world(57, 15, 59, 11, [0, 0, 0, 0, 0, 21, -1, 0, 0, 0, 0, 1] + [0] * 13)
# a platform (59) of layout 0 going between route nodes 45 and 46, whose end puts its right edge
# on the map's right wall (column 71): it pushes a hero who stands before the wall into it and
# crushes him
world(59, 50, 65, 4, [0, 0, 0, 0, 0, 0, 45, 0, -1, 1] + [0] * 15, False)
LEVEL1_NODES.extend([[1040, 80, 46, 500, 40, 0, -1], [1120, 80, -1, 500, 40, 0, 45]])
# a zone (34) of 3x2 cells on tile "f": [3] 1 on, [4]/[5] size, [7] mode 3 (it strikes the
# hero, enemies, crates and gates in its box), [8] power; Unit.linkUnit adds [11]
world(58, 34, 62, 2, [0, 0, 0, 1, 48, 32, 0, 3, 5, 0, 0], False)
TILE_FLAGS[15] = 0
TILE_COLOURS[15] = 0xFF7A2A2A
paint(LEVEL1_MAP, 62, 2, ["fff", "fff"])
# the scripts of the switch (46), a wait, and of the NPC (51), its message (text 61)
LEVEL1_SCRIPTS.extend([[]] * (52 - len(LEVEL1_SCRIPTS)))
LEVEL1_SCRIPTS[46] = [cmd(WAIT, 300)]
LEVEL1_SCRIPTS[51] = [cmd(MSG, 61)]
TEXTS.append("Placeholder text 61: the NPC speaks.")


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
    write("scripts", make_scripts())
    write("texts", make_texts())
