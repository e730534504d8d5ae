#!/usr/bin/env python3
"""Writes the placeholder resource libraries of the game into src/main/resources/.

Run: python3 tools/makedata.py (standard library only; same output on every run, fixed seed).

Library (openResource/readResource): u16 LE count, count x u32 LE offsets from the data start,
then the blocks back to back; N blocks give count N+1. An empty block reads as null, so every
block the code reads is non-empty. Sprite block (Sprite.load): u8 paletteCount, u8 frameCount,
frameCount x s16 LE {left, top, right, bottom} in pixels from the draw point, u8 animCount,
animCount x {u8 n, n x u8 frame}, u8 glyphHeight and, for fonts (height > 0), u8 advance.
"""
import math
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def library(blocks):
    head = struct.pack('<H', len(blocks) + 1)
    off = 0
    for b in blocks:
        head += struct.pack('<I', off)
        off += len(b)
    return head + struct.pack('<I', off) + b''.join(blocks)


# ---- sprites ------------------------------------------------------------------------------
def centred(w, h):
    return (-(w // 2), -(h // 2), w - w // 2, h - h // 2)


def at(w, h):  # anchored at the top-left corner
    return (0, 0, w, h)


SCREEN, FULL = at(240, 260), centred(240, 260)  # backdrop at (0,0) / panel at (120,130)
TILE, CELL = centred(30, 28), at(30, 28)         # board cells are 30x28 px


def sprite(frames, anims=(1,), pals=1, font=None):
    """frames: list of boxes. anims: one length per animation (cycling through the frames) or
    an explicit list of frame indexes. font: (glyphHeight, advance)."""
    out = bytearray([pals, len(frames)])
    for f in frames:
        out += struct.pack('<4h', *f)
    out.append(len(anims))
    for a in anims:
        seq = list(a) if isinstance(a, (list, tuple)) else [i % len(frames) for i in range(a)]
        out += bytes([len(seq)] + seq)
    out += bytes(font) if font else b'\0'
    return bytes(out)


def S(n, box, anims=(1,), pals=1, other=None):
    """n frames of one box, except the frames given in other {index: box}."""
    return sprite([(other or {}).get(i, box) for i in range(n)], anims, pals)


BLANK = S(1, centred(8, 8))                              # blocks the code never reads


# Board sizes that have their own board frame per world (GameCanvas.drawLayoutFrame); 7x7 = frame 0.
LAYOUT = [[], [(6, 6), (5, 6), (6, 5)], [(6, 7), (6, 6), (7, 6)], [(6, 6), (7, 6)],
          [(6, 6), (6, 5), (5, 6), (7, 6), (6, 7), (4, 4), (5, 4), (5, 5)], [(6, 6)], [(6, 7)],
          [(4, 4), (5, 4), (4, 5), (6, 4), (4, 6), (6, 6), (7, 6), (6, 7)]]


def world_lib(w):  # /c1../c8: board frames (0 = 7x7, 1 = hole, 2.. = LAYOUT), panel art, logo
    frames = [(7, 7), CELL] + LAYOUT[w] + [(7, 7)] * (8 - len(LAYOUT[w]))
    frames = [centred(30 * f[0] + 6, 28 * f[1] + 6) if len(f) == 2 else f for f in frames]
    return library([sprite(frames), sprite([(0, -40, 240, 0), centred(64, 64)]),
                    S(3, centred(64, 64), other={2: centred(200, 32)})])


def panel6():  # sprites[6]: menu panel pieces, status bar pieces, HUD icon (frames 0..48)
    f = [centred(24, 24)] * 49
    for i in (3, 4, 20, 35, 37):
        f[i] = FULL
    for i in (9, 10, 11, 12, 13, 14, 15, 39, 40, 43, 44, 47, 48):
        f[i] = (-115, -4, 115, 4)
    for i in (16, 17, 18, 19):
        f[i] = (-115, 0, 115, 10)
    for i in range(21, 31):
        f[i] = at(i - 23 if 24 <= i <= 30 else 7, 9)
    f[34] = at(30, 30)
    return sprite(f)


# ---- strings ------------------------------------------------------------------------------
WORLDS = ['Meadow', 'Forest', 'Desert', 'Coast', 'Canyon', 'Glacier', 'Volcano', 'Sky']
GEMS = ['Ruby', 'Pearl', 'Amber', 'Jade', 'Opal', 'Topaz', 'Onyx', 'Agate', 'Beryl', 'Coral',
        'Garnet', 'Ivory', 'Quartz', 'Zircon', 'Jasper']
LABELS = {
    0: 'Main menu', 1: 'Adventure', 2: 'Quick play', 3: 'World map', 4: 'Extras', 5: 'Options',
    6: 'Statistics', 7: 'Exit', 8: 'Treasure hunt', 9: 'Score attack', 10: 'Uncover',
    11: 'Collector', 12: 'Puzzle', 13: 'Mode 6', 14: 'Quest', 15: 'Mode 8', 16: 'How to play',
    17: 'Pickups', 18: 'Specials', 20: 'Awards', 22: 'Reset progress',
    23: 'Sound: on', 24: 'Sound: off', 25: 'Vibration: on', 26: 'Vibration: off',
    27: 'Hints: off', 28: 'Hints: on', 29: 'Hints: all', 30: 'Help', 31: 'About', 32: 'Resume',
    33: 'Restart', 34: 'Quit level', 36: 'Yes', 37: 'No', 39: 'Yes', 40: 'No', 42: 'Yes',
    43: 'No', 45: 'Yes', 46: 'No', 47: 'Restart level?', 48: 'Yes', 49: 'No', 51: 'Retry',
    52: 'Quit', 53: 'Enable sound?', 54: 'Yes', 55: 'No', 58: 'Back', 59: 'Select', 60: 'Next',
    61: 'Skip', 65: '', 66: 'More games', 68: 'Level failed', 71: 'Press any key', 72: 'Level',
    73: 'Stage', 74: 'Best', 75: 'Menu', 76: 'Pause', 77: 'Left', 79: 'Results', 99: 'Total',
    101: 'Find the 5 treasures', 102: 'Score * points', 106: 'Find the *',
    107: 'Find the * fast', 110: 'Collect * tiles', 121: 'How to play', 122: 'Pickups',
    168: 'New mode', 170: 'New world', 171: 'Locked', 200: 'Not found yet', 218: 'Locked',
    226: 'Loading...', 460: 'Get more games?', 462: 'Press any key', 464: 'Target',
    465: 'Target score', 469: 'Visit our site', 471: 'Well done!'}
for _w, _name in enumerate(WORLDS):
    LABELS[142 + _w] = _name + ',world %d' % (_w + 1)        # name before the ','
    LABELS[150 + 2 * _w], LABELS[151 + 2 * _w] = _name, 'World %d' % (_w + 1)
    LABELS[452 + _w] = '0'                                    # star rating, parseInt
for _i, _gem in enumerate(GEMS):
    LABELS[201 + _i] = _gem + ': a rare find'                # name before the ':'
LABELS[463] = '0'                                             # language index, parseInt


def strings():
    table = [LABELS.get(i, 'Text %d' % i) for i in range(472)]
    data, index = b'', b''
    for s in table:
        assert all(32 <= ord(ch) < 127 for ch in s) and len(s) * 8 <= 240, s
        data += s.encode('ascii') + b'\0'
        index += struct.pack('<H', len(data))                 # byte after the terminator
    return library([data, struct.pack('<H', len(table)) + index])


# ---- /d1 tables ---------------------------------------------------------------------------
def help_anim():
    """howToPlayFrames: records {count, count x (tile type, frame, x, y)}, x/y in 1/100 cell."""
    recs = []
    for k in range(5):  # the right-hand tile swaps down into the row
        recs.append([(0, 0, -100, 0), (0, 0, 0, 0), (1, 0, 100, 25 * k), (0, 0, 100, 100 - 25 * k)])
    recs += [[(0, 1, -100, 0), (0, 1, 0, 0), (0, 1, 100, 0), (1, 0, 100, 100)]] * 3
    recs += [[(1, 0, 100, 100)]] * 2
    return b''.join(struct.pack('<b', len(r)) + b''.join(struct.pack('<4b', *t) for t in r)
                    for r in recs)


def adventure_goals():
    """cellTargetScores and cellTimeLimits (seconds) of adventure cells 0..63 at index 1..64.
    A plain line of 3 scores at least 10, so a target asks for 12..40 matches in 90..160 s."""
    score, secs = [0], [0]                                    # index 0 is never read
    for cell in range(64):
        w, c = divmod(cell, 8)
        score.append(10 * (12 + 3 * w + c))
        secs.append(90 + 10 * w)
    return struct.pack('<65i', *score), struct.pack('<65i', *secs)


def d1():
    angles = struct.pack('<181h', *[round(256 * math.sin(math.radians(i))) for i in range(181)])
    charmap = bytes(c - 32 if 32 <= c < 127 else 0 for c in range(256))
    target_scores, time_limits = adventure_goals()
    fonts = [sprite([at(w, h)], (), 4, (h, w))               # palettes 0..3 are selected
             for h, w in ((14, 8), (10, 6), (10, 6), (12, 7), (10, 6))]
    return library(fonts + [charmap, help_anim(), target_scores, time_limits, angles])


# ---- levels -------------------------------------------------------------------------------
def runs(grid):
    """Cells in a line of 3 or more equal tiles; grid maps (x, y) -> colour (absent = empty)."""
    hit = set()
    for (x, y), v in grid.items():
        for dx, dy in ((1, 0), (0, 1)):
            line = [(x, y)]
            while grid.get((line[-1][0] + dx, line[-1][1] + dy)) == v:
                line.append((line[-1][0] + dx, line[-1][1] + dy))
            if len(line) >= 3:
                hit.update(line)
    return hit


def to_grid(stacks, rows):  # stacks are bottom-up columns
    return {(x, rows - 1 - i): v for x, st in enumerate(stacks) for i, v in enumerate(st)}


def solve_check(cols, rows, grid, moves):
    """Plays the moves with gravity and no refill. Each move must clear exactly the lines it was
    built for, with no cascade, and the board must end empty."""
    if runs(grid):
        return False
    for p, q, lines in moves:
        if p not in grid or q not in grid:
            return False
        grid[p], grid[q] = grid[q], grid[p]
        hit = runs(grid)
        if len(hit) != 3 * lines:
            return False
        stacks = [[grid[(x, y)] for y in range(rows - 1, -1, -1) if (x, y) in grid and (x, y) not in hit]
                  for x in range(cols)]
        grid = to_grid(stacks, rows)
        if runs(grid):
            return False
    return not grid


def insert_line(rng, st, rows, tile):
    """Undoes the clear of a line of three and the fall after it: inserts tile three times,
    across or down, into the bottom-up column stacks st."""
    cols = len(st)
    if rng.random() < 0.5:
        x0 = rng.randrange(cols - 2)
        xs = range(x0, x0 + 3)
        if any(len(st[x]) >= rows for x in xs):
            return False
        y = rng.randint(0, min(len(st[x]) for x in xs))
        for x in xs:
            st[x].insert(y, tile)
    else:
        x = rng.randrange(cols)
        if len(st[x]) + 3 > rows:
            return False
        st[x][rng.randint(0, len(st[x])):0] = [tile] * 3
    return True


def puzzle(rng, cols, rows, lines, colours):
    """Builds a slot-4 board backwards from the empty board. Each step inserts one or two lines
    of three and then undoes the swap that made them. The last move clears two lines at once,
    since a swap always leaves one of its tiles behind otherwise."""
    while True:
        stacks, moves, left = [[] for _ in range(cols)], [], lines
        for _try in range(2000):
            if not left:
                break
            n = 2 if left == lines or (left > 2 and rng.random() < 0.3) else 1
            st = [list(s) for s in stacks]
            ks = rng.sample(range(colours), n)
            if not all(insert_line(rng, st, rows, (k, t)) for t, k in enumerate(ks)):
                continue
            cells = {(x, rows - 1 - i): e for x, s in enumerate(st) for i, e in enumerate(s)}
            line = [{c for c, e in cells.items() if e[1] == t} for t in range(n)]
            if runs({c: e[0] for c, e in cells.items()}) != set().union(*line):
                continue
            pairs = [(p, (p[0] + dx, p[1] + dy)) for p in sorted(line[0])
                     for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1))]
            pairs = [(p, q) for p, q in pairs if q in cells and q not in line[0] and
                     cells[q][0] != ks[0] and (n == 1 or q in line[1])]
            if not pairs:
                continue
            p, q = rng.choice(pairs)
            cells[p], cells[q] = cells[q], cells[p]
            if runs({c: e[0] for c, e in cells.items()}):
                continue
            stacks = [[(cells[(x, y)][0], None) for y in range(rows - 1, -1, -1) if (x, y) in cells]
                      for x in range(cols)]
            moves.insert(0, (p, q, n))
            left -= n
        if left:
            continue
        grid = {c: e[0] for c, e in to_grid(stacks, rows).items()}
        if solve_check(cols, rows, dict(grid), moves):                  # crop empty edges
            xs, ys = range(min(x for x, _ in grid), max(x for x, _ in grid) + 1), range(min(y for _, y in grid), rows)
            return bytes([len(xs), len(ys)] + [grid.get((x, y), 25) for y in ys for x in xs])


PUZZLES = [(3, 3, 2), (4, 3, 3), (4, 4, 4), (5, 4, 5), (5, 5, 6), (6, 5, 7), (6, 5, 8), (6, 6, 9),
           (6, 6, 10), (7, 6, 10), (7, 6, 11), (7, 7, 12), (7, 7, 13), (7, 7, 14), (7, 7, 15)]


def holes(rng, cols, rows, n):
    """n pairs of holes (26), mirrored left-right, on the border (the cursor starts in the middle)."""
    cells = {}
    while len(cells) < 2 * n:
        x, y = rng.randrange(cols // 2), rng.randrange(rows)
        if y in (0, rows - 1) or x == 0:
            cells[(x, y)] = cells[(cols - 1 - x, y)] = 26
    return cells


def hidden_board(cols, rows, colours, cells):
    return bytes([cols, rows, colours] + [cells.get((x, y), 255) for y in range(rows)
                                          for x in range(cols)])


def treasure(rng, level):  # /d8: hides pickups 0..4, all five are needed to win
    cols, rows = [(7, 7), (6, 7), (6, 6), (7, 6)][level % 4]
    cells = holes(rng, cols, rows, level % 3) if level >= 3 else {}
    free = [(x, y) for y in range(rows) for x in range(cols) if (x, y) not in cells]
    for kind, pos in enumerate(rng.sample(free, 5)):
        cells[pos] = kind
    return hidden_board(cols, rows, 4 + level // 6, cells)


def adventure(rng, cell):  # /d9: board sizes of the world's layout frames, no pickups
    w, c = divmod(cell, 8)
    sizes = [(7, 7)] + LAYOUT[w]
    cols, rows = sizes[c % len(sizes)]
    cells = holes(rng, cols, rows, (c % 3) if cols * rows >= 36 else 0)
    if w >= 2 and c % 2:                                      # one x2/x3/x4 bonus cell
        free = [(x, y) for y in range(rows) for x in range(cols) if (x, y) not in cells]
        cells[rng.choice(free)] = 5 + (c // 2) % 3
    return hidden_board(cols, rows, 4 if cols * rows < 30 else (5 if w < 6 else 6), cells)


# ---- sounds -------------------------------------------------------------------------------
WAV = (b'RIFF' + struct.pack('<I', 36 + 400) + b'WAVEfmt ' +
       struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', 400)
       + b'\x80' * 400)                                        # 50 ms of 8-bit silence
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
        b'MTrk' + struct.pack('>I', 5) + b'\x83\x00\xff\x2f\x00')  # one silent bar
MUSIC = {4, 24, 34} | set(range(25, 33))                       # title loop, result, jingles


def main():
    rng = random.Random(8)
    libs = {
        # /world: 0 map scene, 4 map marker, 6 map cursor and world icons; 1, 2, 3, 5 unread
        'world': library([S(2, FULL), BLANK, BLANK, BLANK, S(8, centred(32, 32), (1, 8, 5, 5)), BLANK,
                          S(22, centred(24, 24), ([2, 3, 4, 3],), other={
                              0: (-1, -130, 1, 130), 1: (-120, -1, 120, 1),
                              **{i: centred(48, 40) for i in range(14, 22)}})]),
        'd14': library([S(4, FULL, (16,))]),                      # intro logo, boot waits for anim 0
        # /d12: 0 star rating / piece effect (palette = piece type), 3 loading anim; 1, 2 unread
        'd12': library([S(4, TILE, (6,), 6), BLANK, BLANK, S(4, centred(32, 32), (4, 8))]),
        'd1': d1(),
        # /d2 -> sprites[0..20]: 0 title, 1 backdrop, 2 tile/panel, 3 dialog, 4 portrait, 5 bar,
        # 6 panel pieces, 7 overlays, 9 misc, 11 arrows, 12 cell cursor, 13 special glow,
        # 14, 15 effects, 16 layer, 18 panel line, 20 title band; 8, 10, 17, 19 unread
        'd2': library([S(1, SCREEN), S(1, SCREEN, pals=8), S(3, TILE, other={2: (0, -20, 240, 0)}),
                       S(4, FULL, (4,)), S(2, centred(64, 64), other={1: centred(24, 24)}),
                       S(10, centred(40, 16)), panel6(), S(8, FULL, pals=8), BLANK,
                       S(1, centred(16, 16)), BLANK, S(5, centred(16, 8), (4, 4, 4, 4)),
                       S(11, centred(34, 32), ([0, 1, 2, 3], [4, 5, 6, 7]), other={10: TILE}),
                       S(6, centred(38, 36), (1, 6), 2), S(6, centred(8, 8), (6,)),
                       S(6, centred(12, 12), (6,)), S(1, SCREEN), BLANK, S(1, centred(160, 2)),
                       BLANK, sprite([centred(240, 2 + 3 * k) for k in range(11)])]),
        'd3': library([S(2, centred(24, 24)) for _ in range(7)]),  # sprites[21..27], chips
        'd4': library([S(7, centred(48, 36))]),                    # sprites[28], mode cards
        # /d5 -> sprites[29..44]: 29..32 effects, 33 pickup markers and HUD buttons, 34 cell
        # (palette = world), 35 clock, 36 quest items, 37, 38 bonus cells, 39..44 tiles 0..5
        'd5': library([S(6, TILE, (6,)), S(4, TILE, (4, 4, 4, 4)), S(8, TILE, (8,)),
                       S(13, TILE, (13,)), S(10, centred(24, 20), ([0, 1, 2, 3, 4],),
                                              other={i: centred(20, 20) for i in range(5)}),
                       S(10, CELL, (6, 4, 4, 4), 8), S(8, centred(28, 28), (8,)),
                       S(46, TILE, [[k] * 6 for k in range(15)], other={15: centred(40, 32)}),
                       S(16, TILE, (4, 4, 4, 16)), S(16, TILE, (4, 4, 16), other={0: CELL})]
                      + [S(12, TILE, (6, 12, 4, 4, 6)) for _ in range(6)]),
        's': strings(),
        'd6': library([MIDI if i in MUSIC else WAV for i in range(35)]),  # sound ids 0..34
        'd7': library([puzzle(rng, c, r, n, min(6, 3 + i // 3)) for i, (c, r, n) in enumerate(PUZZLES)]),
        'd8': library([treasure(rng, i) for i in range(15)]),
        'd9': library([adventure(rng, i) for i in range(64)]),
    }
    for w in range(8):
        libs['c%d' % (w + 1)] = world_lib(w)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(libs.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-6s %6d bytes, %2d blocks' % (name, len(data), struct.unpack_from('<H', data)[0] - 1))


if __name__ == '__main__':
    main()
