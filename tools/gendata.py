#!/usr/bin/env python3
"""Generates the game's placeholder resource files: i, l, p, g0..g7 and b0.

Run from anywhere:  python3 tools/gendata.py [output dir]
(default output: src/main/resources next to this tools/ directory). Python 3 stdlib only.
The formats are the ones GameScreen reads (big-endian, DataInputStream):
  i   36 zero bytes, indexTable (841 shorts), counterArray (357 ints)
  l   the 111 labels as writeUTF strings, label group after label group
  p   palettes: u8 count, then per palette u8 size + (size-1) RGB565 shorts (slot 0 = transparent)
  gN  frames of frame group N: u16 w, u16 h, u8 palette, w*h pixel bytes, u8 k, k transform codes
  b0  game-data blocks addressed by the (file, offset, length) triples in counterArray[66..356]
"""
import os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "src", "main", "resources")
WEB_URL = "http://127.0.0.1:8080/"          # label 98; never a real external address
SCORE_URL = "http://127.0.0.1:8080/score"   # label 99

# ---------------------------------------------------------------- labels (111 slots, ids fixed by the code)
L = {0: "yes", 1: "no", 2: "really %1?", 3: "exit", 4: "options", 5: "high scores", 6: "help", 7: "about",
     8: "on", 9: "off", 10: "play", 11: "restart", 12: "quit to menu", 13: "reset high scores", 14: "reset all data",
     15: "tilt control", 16: "tips", 17: "please wait", 18: "statistics", 19: "version 1.0 (placeholder data)",
     20: "more", 21: "name: ", 22: "shooting", 23: "straight up", 24: "towards the touch", 25: "at the nearest monster",
     26: "loading", 27: "multiplayer", 28: "start", 29: "results", 30: "option 6", 31: "off", 32: "on",
     33: "submit score", 34: ",", 35: "website", 36: "main menu", 37: "paused",
     38: "the jumper bounces on every platform by itself. climb as high as you can: the height is your score.\n"
         "steer with left/right (or 4/6) or by touching the screen below the jumper. 'tilt control' steers by "
         "tilting the phone instead; switch it off in the options if your phone has no tilt sensor.\n"
         "tap above the jumper to shoot, or land on monsters from above. a monster touched from below knocks "
         "you down. keep away from black holes and ufos.\n"
         "pick a world with left/right on the main menu. pause with the right soft key.",
     39: "placeholder game data written by tools/gendata.py.",
     40: "press select to send your best score through the browser to\n" + SCORE_URL,
     41: "press select to open the web page\n" + WEB_URL,
     43: "nothing here yet.",
     65: "%1: %2", 66: "%1", 67: "%1", 68: "%1 h", 69: "%1 min", 70: "%1 s", 71: " ",
     72: "unused", 73: "empty page", 77: "menu", 78: "play again", 79: "enter your name", 80: "players: %1",
     81: "player %1", 82: "next player", 84: "\u0014%1. %2\u0015%3", 85: "winner: %1", 86: "winner",
     93: "continue", 95: "ok", 96: "score", 97: "best", 98: WEB_URL, 99: SCORE_URL,
     104: "steer with left/right or by touching below the jumper (or by tilting, if 'tilt control' is on).",
     105: "tap above the jumper to shoot monsters, or land on them from above.",
     106: "the jumper bounces on platforms by itself.",
     107: "avoid black holes, ufos and the underside of monsters. tips can be switched off in the options.",
     108: "ok", 109: "the round is over.", 110: "ok"}
STATS = ["games played", "last score", "total play time", "last round time", "longest round", "average score",
         "monsters shot", "monsters stomped", "ufos shot", "ufos stomped", "platform bounces",
         "most bounces in a round", "bounces this round", "bounces per game", "propellers taken",
         "jetpacks taken", "falls", "hits from below", "ufo abductions", "black holes"]
L.update({44 + i: s for i, s in enumerate(STATS)})
LABELS = [L.get(i, "label %d" % i) for i in range(111)]   # "label n": no use of slot n in the surviving code
LABEL_GROUPS = [0, 110, 110, 110, 111]   # group 0 = 0..109 (always loaded), 1/2 empty, 3 = label 110 (in game)

# ---------------------------------------------------------------- menu records r = 0..27: (type, arg, hidden, label)
REC = {0: (1, 4, 0, 4), 1: (1, 6, 0, 5), 2: (1, 7, 0, 6), 3: (2, 1, 0, 3), 4: (1, 8, 0, 7),
       5: (2, 1, 0, 13), 6: (0, 0, 2, 72), 7: (3, 1, 0, 14), 8: (2, 0, 0, 10), 9: (3, 1, 0, 11),
       10: (2, 1, 0, 12), 11: (2, 0, 0, 0), 12: (2, 0, 0, 1), 13: (5, 3, 0, 22), 14: (1, 3, 0, 18),
       15: (4, 0, 0, 15), 16: (4, 4, 0, 16), 17: (1, 10, 0, 33), 18: (1, 11, 0, 35), 19: (1, 13, 0, 29),
       20: (5, 6, 2, 30), 21: (1, 1, 0, 20), 25: (3, 0, 0, 28), 26: (1, 12, 0, 27), 27: (1, 14, 0, 93)}
RECORDS = [REC.get(r, (0, 0, 2, 72)) for r in range(28)]   # 22..24: unused, hidden
# screen nodes: type 0 = list [0, title, n, records...], 1 = page [1, title, 1 label | 2 score set],
# 4 = page whose text the code builds (statistics), 5 = code-built widgets + records for key navigation
SCREENS = {0: [0, 36, 5, 8, 26, 0, 21, 3],               # main menu (theme carousel below)
           1: [0, 20, 6, 1, 14, 2, 4, 17, 18],          # "more"
           2: [0, 37, 5, 8, 9, 0, 2, 10],               # pause menu
           3: [4, 18, 0, 0],                            # statistics (drawStatistics)
           4: [0, 4, 6, 15, 16, 13, 20, 5, 7],          # options (5, 7 hidden in game, 20 always)
           6: [1, 5, 2, 0],                             # high scores, set 0
           7: [1, 6, 1, 38],                            # help
           8: [1, 7, 1, 39],                            # about (+ label 19)
           10: [1, 33, 1, 40],                          # score submission page
           11: [1, 35, 1, 41],                          # web link page
           12: [5, 27, 2, 25, 19],                      # multiplayer setup: slider 1009 + start, results
           13: [1, 29, 2, 1],                           # multiplayer results, set 1
           14: [1, 86, 2, 1]}                           # multiplayer winner (title drawn from label 85)
SPARE = [1, 73, 1, 43]                                  # shared by the unused screens 5 and 9
# key groups, 2 slots each, as MIDP key code + 10: up -1/'2', down -2/'8', left -3/'4', right -4/'6',
# pause + dialog "no" RSK -7/CLEAR -8, select FIRE -5/LSK -6 ([10] = intro auto key),
# menu back RSK/CLEAR, leave intro FIRE/LSK
KEYS = [9, 60, 8, 66, 7, 62, 6, 64, 3, 2, 5, 4, 3, 2, 5, 4]

# ---------------------------------------------------------------- palette 0 (RGB888, written as RGB565)
PAL = [0, 0x000000, 0xFFFFFF, 0xE03030, 0x40C040, 0x3060E0, 0xF0E040, 0xE040E0, 0x40D0E0, 0xF09030,
       0x906030, 0xA0A0A0, 0x505050, 0x7030A0, 0xF0A0C0, 0x207020, 0xF0E0C0]
BLK, WHT, RED, GRN, BLU, YEL, MAG, CYN, ORA, BRN, GRY, DGR, PUR, PNK, DGN, BEI = range(1, 17)

# ---------------------------------------------------------------- sprites: ids -> (w, h, colour, transform codes)
S, SHARE = {}, {}                  # SHARE: sprite id -> id whose frame it reuses (animation families etc.)
def spr(ids, w, h, col, var=(), share=False):
    ids = list(ids)
    for s in ids:
        S[s] = (w, h, col, tuple(var))
        if share: SHARE[s] = ids[0]
spr([0], 24, 24, GRY); spr([7, 9], 30, 10, DGR); spr([8], 4, 10, GRY); spr([10], 12, 16, ORA)   # image, slider
spr([11, 12], 22, 12, ORA, [1])                                     # scroll arrows (rotated: carousel)
spr([20], 8, 3, BLK); spr([21], 24, 12, RED); spr([22], 240, 12, ORA); spr([23], 80, 20, RED)
for t, col in zip(range(15, 20), [GRN, BLU, PUR, CYN, ORA]): spr([t], 319, 8, col)   # theme previews
spr([24], 28, 15, GRN); spr([25], 8, 15, GRN); spr([26], 25, 15, GRN)  # platform: caps 28/25 (P8:616), h 15
spr([27], 32, 32, PUR); spr([28], 32, 28, RED, [4])                 # black hole, walking monster
spr([29, 56, 57], 32, 46, YEL, [4], share=True); spr([32], 32, 46, YEL, [4])   # player: 46 tall (P10:122)
spr([30], 32, 42, YEL, [4]); spr([31], 32, 40, YEL, [4])
spr([33], 20, 30, CYN); spr([34], 44, 22, GRY)                      # ufo beam, ufo
spr([35], 40, 32, BLU); spr([36], 40, 32, RED); spr([37], 80, 24, ORA); spr([38, 39], 24, 24, GRN, share=True)
spr(range(40, 45), 32, 20, WHT, share=True); spr([45], 16, 16, DGR); spr([46], 3, 16, BLK)
spr(range(47, 55), 9, 9, BRN, share=True); spr([55], 9, 9, BEI)     # 9-px banner panel
spr([58], 24, 30, GRY); spr([548, *range(549, 558)], 24, 30, GRY, [4], share=True)    # rocket top, drill
spr([59, 60], 28, 28, CYN, [4], share=True)                                            # shield
spr([62], 11, 15, BRN); spr([63, 65], 4, 15, BRN, share=True); spr([64], 12, 15, BRN); spr([66], 15, 15, BRN)
spr(range(67, 73), 28, 15, BRN, share=True)
for t, col in zip(range(73, 106, 3), [BLU, GRY, DGN, PNK, PNK, MAG, MAG, CYN, CYN, WHT, WHT]):
    spr([t, t + 2], 6, 15, col); spr([t + 1], 8, 15, col)
spr(range(106, 112), 14, 10, ORA); spr([121, 125, 165], 16, 16, PNK)
for t in (112, 115, 118): spr(range(t, t + 3), 16, 20, PNK, [4], share=True)
spr(range(122, 125), 20, 14, PNK, [4], share=True); spr(range(126, 129), 10, 14, YEL, share=True)
spr(range(129, 133), 14, 24, ORA, [4], share=True); spr(range(134, 138), 8, 20, ORA, share=True)
for f in ([139, 140, 141, 142, 143], [144, 145], range(147, 153), [154], [155], range(156, 160), [161], [162, 163]):
    spr(f, 28, 24, RED, share=True)                                 # monster kinds 10/11/31, 30, 8, 7, 22, 26
spr([164, 545, 546], 10, 10, WHT, share=True); spr([166], 22, 24, DGR)
spr(range(254, 257), 20, 20, DGN, share=True); spr([269, 366, 446, 565], 16, 16, DGR, share=True)
spr([270, 271], 16, 16, ORA, share=True); spr([361], 30, 20, DGN); spr([547], 24, 24, ORA, [4])
spr([301], 7, 15, CYN); spr([302, 304], 4, 15, CYN, share=True); spr([303], 12, 15, CYN); spr([305], 15, 15, CYN)
spr([443], 32, 32, BLK, [2, 4, 5]); spr([444], 24, 24, BLK)
spr(range(558, 564), 48, 24, MAG, share=True)
FALLBACK = (16, 16, MAG, (1, 2, 3, 4, 5, 6, 7))                    # every other id: one shared frame

def pixels(s, w, h, col, var):
    px = bytearray([col]) * (w * h)
    if s in range(15, 20):                                  # theme preview: centred bar, n+1 white squares
        px = bytearray(w * h)
        for y in range(h):
            px[y * w + 84: y * w + 234] = bytes([col]) * 150
            if 1 < y < h - 2:
                for n in range(s - 14): px[y * w + 92 + 8 * n: y * w + 96 + 8 * n] = bytes([WHT]) * 4
        return px
    if w > 4 and h > 4 and s not in range(47, 56):          # 1-px black border
        for x in range(w): px[x] = px[(h - 1) * w + x] = BLK
        for y in range(h): px[y * w] = px[y * w + w - 1] = BLK
    if var and w > 8 and h > 8:                             # white mark top-right: shows flips/rotations
        for y in range(2, 2 + h // 4):
            px[y * w + w - 2 - w // 4: y * w + w - 2] = bytes([WHT]) * (w // 4)
    return px

def frame(s, spec):
    w, h, col, var = spec
    return struct.pack(">HHB", w, h, 0) + pixels(s, w, h, col, var) + bytes([len(var)] + list(var))

# ---------------------------------------------------------------- b0: effect codes, chunks, stripes, scene points
CHUNKS = [  # (type, x, y): type 0 platform, 1 moving, 3 flag-2 platform, 4 black hole, 5 ufo, 7/8/9/11 monsters
    [(0, 80, 30), (0, 240, 70), (7, 160, 100), (0, 120, 130)],
    [(0, 160, 30), (9, 160, 80), (0, 60, 110), (0, 250, 150)],
    [(1, 160, 30), (8, 80, 70), (0, 220, 100)],
    [(0, 100, 30), (5, 200, 80), (0, 220, 120), (0, 90, 160)],
    [(0, 60, 30), (4, 250, 70), (0, 200, 110), (0, 100, 150)],
    [(0, 160, 30), (11, 160, 75), (0, 80, 110)],
    [(0, 100, 30), (3, 220, 65), (0, 140, 100)],
    [(0, 220, 30), (7, 80, 60), (8, 240, 90), (0, 120, 120)]]
EFFECT_CODES = bytes([0, 1, 2, 1])                                  # kind-10 frames 139 + code
STRIPE = list(range(len(CHUNKS)))                                   # chunk ids picked per theme
SCENE = {93: [80, 300, 240, 600], 95: [80, 300, 240, 600], 96: [80, 300, 240, 600],
         94: [80, 300, 240, 600, 0, 400, 320, 400, 0, 500, 320, 500]}   # 94: points + 8-int flock path

def build_b0(ca):
    b = bytearray()
    def block(k, data):
        ca[66 + 3 * k: 69 + 3 * k] = [0, len(b), len(data)]; b.extend(data)
    block(0, EFFECT_CODES)
    chunk_at = []
    for c in CHUNKS:
        chunk_at.append((len(b), 6 * len(c))); b.extend(struct.pack(">%dh" % (3 * len(c)), *sum(c, ())))
    for k in range(1, 73):
        ca[66 + 3 * k: 69 + 3 * k] = [0, *chunk_at[(k - 1) % len(CHUNKS)]]
    block(73, struct.pack(">%dh" % len(STRIPE), *STRIPE))
    for k in range(74, 93):
        ca[66 + 3 * k: 69 + 3 * k] = ca[66 + 3 * 73: 69 + 3 * 73]
    for k, pts in sorted(SCENE.items()):
        block(k, struct.pack(">%di" % len(pts), *[v << 11 for v in pts]))   # world units, 11-bit fixed (a guess)
    return bytes(b)

def utf(s):                                                          # DataOutputStream.writeUTF
    e = bytearray()
    for ch in s:
        c = ord(ch)
        e += bytes([c]) if 0 < c < 0x80 else bytes([0xC0 | c >> 6, 0x80 | c & 63]) if c < 0x800 else \
            bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return struct.pack(">H", len(e)) + e

def main():
    os.makedirs(OUT, exist_ok=True)
    it, ca = [0] * 841, [0] * 357
    it[0:16] = KEYS
    it[16:21] = LABEL_GROUPS
    # frames: one per drawn sprite (families share), then one fallback with all 7 transforms for every
    # other id; everything in group 0, which is loaded at start-up and never unloaded; groups 1..7 empty
    g0, slot, base = bytearray(), 0, {}
    for s in sorted(S):
        if s in SHARE and SHARE[s] != s: continue
        base[s] = slot; g0 += frame(s, S[s]); slot += 1 + len(S[s][3])
    for s, t in SHARE.items(): base[s] = base[t]
    fb = slot; g0 += frame(-1, FALLBACK); slot += 1 + len(FALLBACK[3])
    assert slot <= 662
    it[21:30] = [0] + [slot] * 8
    for s in range(597): it[30 + s] = base.get(s, fb)
    nodes, off = [], {}
    for s in range(15):
        node = SCREENS.get(s, SPARE)
        key = tuple(node)
        if key not in off: off[key] = len(nodes); nodes += node
        it[714 + s] = off[key]
    assert len(nodes) <= 87
    it[627:627 + len(nodes)] = nodes
    for r, rec in enumerate(RECORDS): it[729 + 4 * r: 733 + 4 * r] = rec
    l = bytearray()
    for i, s in enumerate(LABELS):
        for g in range(4):
            if LABEL_GROUPS[g] == i and LABEL_GROUPS[g] < LABEL_GROUPS[g + 1]: ca[g] = len(l)
        l += utf(s)
    for g in range(4):
        if LABEL_GROUPS[g] == LABEL_GROUPS[g + 1]: ca[g] = ca[3]    # empty group: any offset inside l
    b0 = build_b0(ca)
    rgb565 = b"".join(struct.pack(">H", (c >> 8 & 0xF800) | (c >> 5 & 0x7E0) | (c >> 3 & 0x1F)) for c in PAL[1:])
    files = {"i": bytes(36) + struct.pack(">841h357i", *it, *ca), "l": bytes(l), "b0": b0, "g0": bytes(g0),
             "p": bytes([1, len(PAL)]) + rgb565}
    for g in range(1, 8): files["g%d" % g] = b""
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f: f.write(data)
        print("%-3s %6d bytes" % (name, len(data)))

if __name__ == "__main__":
    main()
