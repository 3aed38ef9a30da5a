/*
 * Declares 418 int constants, each holding a small value from 0 to 74, and 71 int arrays whose
 * entries are large ints kept in strictly ascending order. The class is abstract and has no
 * methods, fields other than these, or instance state, so it is reached only through its static
 * members. No member ties a given constant to a given array, and values are shared freely: one
 * number can sit under many constant names, and one array entry can appear in several arrays at
 * different positions.
 */
package app.resources;

// Attribute id arrays and the index constants that point into them.
public abstract class ResourceIds {

    /**
     * Each constant is a static final int with a literal value, so Java treats it as a
     * compile-time constant and copies the number into every class that reads it. A changed value
     * takes effect in those classes only after they are recompiled. No constant here exceeds 74,
     * the last index of U6, the longest array at 75 entries. So any of these values stays inside
     * U6's bounds, but most overrun shorter arrays, such as k with 4 entries.
     */
    public static final int A = 10;
    public static final int A0 = 15;
    public static final int A3 = 1;
    /**
     * A4 holds 10, the same as A. Names do not map one-to-one onto values: 0 alone is held by C1,
     * C2, D4, G2, G3, G5 and many more. Picking a constant by its number rather than its name is
     * therefore ambiguous.
     */
    public static final int A4 = 10;
    public static final int A5 = 5;
    /**
     * A6 through R6 form an unbroken run from 9 to 26, one step per letter, so a value follows
     * from the letter offset. M is 12 letters after A, which gives M6 = 9 + 12 = 21. The name S6
     * belongs to an array below, and T6 restarts at 0.
     */
    public static final int A6 = 9;
    /**
     * The suffix-7 and suffix-8 names make one long run. a7 through z7 hold 5 through 30, A7
     * through Z7 continue from 31 to 56, and a8 through f8 carry it on to 62. The run then jumps,
     * since g8 is 65, so no name in it holds 63 or 64.
     */
    public static final int A7 = 31;
    public static final int B = 11;
    public static final int B0 = 16;
    public static final int B3 = 2;
    public static final int B5 = 6;
    public static final int B6 = 10;
    public static final int B7 = 32;
    public static final int C = 12;
    public static final int C0 = 17;
    /**
     * The uppercase suffix-1 names come in short runs that each restart at 0. C1 to G1 hold 0 to
     * 4, I1 and J1 hold 0 and 1, L1 to N1 hold 0 to 2, and P1 to Z1 climb from 0 to 10.
     */
    public static final int C1 = 0;
    public static final int C2 = 0;
    public static final int C3 = 3;
    public static final int C5 = 7;
    public static final int C6 = 11;
    public static final int C7 = 33;
    public static final int D = 13;
    public static final int D0 = 18;
    public static final int D1 = 1;
    public static final int D2 = 1;
    public static final int D3 = 4;
    /**
     * The suffix-4 names also restart at 0 several times. For example, D4 to G4 hold 0 to 3, then
     * I4 and J4 go back to 0 and 1. The start of a run is therefore no guide to a value further
     * down.
     */
    public static final int D4 = 0;
    public static final int D5 = 8;
    public static final int D6 = 12;
    public static final int D7 = 34;
    public static final int E = 14;
    public static final int E0 = 19;
    public static final int E1 = 2;
    public static final int E3 = 5;
    public static final int E4 = 1;
    public static final int E5 = 9;
    public static final int E6 = 13;
    public static final int E7 = 35;
    public static final int F = 15;
    public static final int F0 = 20;
    public static final int F1 = 3;
    public static final int F4 = 2;
    public static final int F6 = 14;
    public static final int F7 = 36;
    public static final int G = 16;
    public static final int G0 = 21;
    public static final int G1 = 4;
    public static final int G2 = 0;
    public static final int G3 = 0;
    public static final int G4 = 3;
    public static final int G5 = 0;
    public static final int G6 = 15;
    public static final int G7 = 37;
    public static final int H = 17;
    public static final int H0 = 22;
    public static final int H3 = 2;
    public static final int H5 = 1;
    public static final int H6 = 16;
    public static final int H7 = 38;
    public static final int I = 18;
    /**
     * H0 is 22 and I0 is 24, so 23 is skipped in the run that begins at A0 = 15. After that, K0
     * and M0 both hold 0, N0 is 1, O0 jumps to 3, and P0 through Z0 run unbroken from 4 to 14.
     */
    public static final int I0 = 24;
    public static final int I1 = 0;
    public static final int I3 = 4;
    public static final int I4 = 0;
    public static final int I5 = 2;
    public static final int I6 = 17;
    public static final int I7 = 39;
    public static final int J = 19;
    public static final int J1 = 1;
    public static final int J3 = 7;
    public static final int J4 = 1;
    public static final int J5 = 3;
    public static final int J6 = 18;
    public static final int J7 = 40;
    public static final int K = 20;
    public static final int K0 = 0;
    public static final int K2 = 0;
    public static final int K5 = 4;
    public static final int K6 = 19;
    public static final int K7 = 41;
    public static final int L = 21;
    public static final int L1 = 0;
    public static final int L2 = 1;
    public static final int L3 = 1;
    public static final int L4 = 0;
    public static final int L5 = 5;
    public static final int L6 = 20;
    public static final int L7 = 42;
    public static final int M = 22;
    public static final int M0 = 0;
    public static final int M1 = 1;
    public static final int M2 = 2;
    public static final int M3 = 2;
    public static final int M4 = 1;
    public static final int M5 = 6;
    public static final int M6 = 21;
    public static final int M7 = 43;
    public static final int N = 23;
    public static final int N0 = 1;
    public static final int N1 = 2;
    public static final int N3 = 3;
    public static final int N5 = 9;
    public static final int N6 = 22;
    public static final int N7 = 44;
    public static final int O = 24;
    public static final int O0 = 3;
    public static final int O3 = 4;
    public static final int O4 = 0;
    public static final int O5 = 10;
    public static final int O6 = 23;
    public static final int O7 = 45;
    public static final int P = 25;
    public static final int P0 = 4;
    public static final int P1 = 0;
    public static final int P3 = 5;
    public static final int P4 = 1;
    public static final int P6 = 24;
    public static final int P7 = 46;
    public static final int Q = 26;
    public static final int Q0 = 5;
    public static final int Q1 = 1;
    public static final int Q3 = 7;
    public static final int Q5 = 2;
    public static final int Q6 = 25;
    public static final int Q7 = 47;
    /**
     * R closes the run of single uppercase names that starts with A at 10 and rises by one per
     * letter to 27. No int is named S, since that name is taken by an array below. The next single
     * uppercase name, T, restarts at 1 and runs to Z at 7.
     */
    public static final int R = 27;
    public static final int R0 = 6;
    public static final int R1 = 2;
    public static final int R3 = 8;
    public static final int R5 = 3;
    public static final int R6 = 26;
    public static final int R7 = 48;
    public static final int S0 = 7;
    public static final int S1 = 3;
    public static final int S3 = 9;
    public static final int S4 = 0;
    public static final int S5 = 4;
    public static final int S7 = 49;
    public static final int T = 1;
    public static final int T0 = 8;
    public static final int T1 = 4;
    public static final int T2 = 0;
    public static final int T3 = 10;
    public static final int T4 = 1;
    public static final int T5 = 5;
    public static final int T6 = 0;
    public static final int T7 = 50;
    public static final int U = 2;
    public static final int U0 = 9;
    public static final int U1 = 5;
    public static final int U2 = 1;
    public static final int U4 = 2;
    public static final int U5 = 6;
    public static final int U7 = 51;
    public static final int V = 3;
    public static final int V0 = 10;
    public static final int V1 = 6;
    public static final int V2 = 2;
    public static final int V3 = 0;
    public static final int V4 = 3;
    public static final int V6 = 0;
    public static final int V7 = 52;
    public static final int W = 4;
    public static final int W0 = 11;
    public static final int W1 = 7;
    public static final int W2 = 3;
    public static final int W3 = 1;
    public static final int W4 = 4;
    public static final int W6 = 1;
    public static final int W7 = 53;
    public static final int X = 5;
    public static final int X0 = 12;
    public static final int X1 = 8;
    public static final int X2 = 4;
    public static final int X3 = 2;
    public static final int X6 = 2;
    public static final int X7 = 54;
    public static final int Y = 6;
    public static final int Y0 = 13;
    public static final int Y1 = 9;
    public static final int Y2 = 5;
    public static final int Y3 = 3;
    public static final int Y4 = 0;
    public static final int Y5 = 0;
    public static final int Y6 = 3;
    public static final int Y7 = 55;
    public static final int Z = 7;
    public static final int Z0 = 14;
    public static final int Z1 = 10;
    public static final int Z2 = 6;
    public static final int Z3 = 4;
    public static final int Z4 = 1;
    public static final int Z5 = 1;
    public static final int Z6 = 4;
    public static final int Z7 = 56;
    /**
     * a0 through h0 hold 8 through 15. The names i0, j0 and k0 are arrays, and l0 through z0 start
     * again at 0 and end at 14.
     */
    public static final int a0 = 8;
    /**
     * a1 through w1 rise by one from 15 to 37. Then x1 is 39, so 38 has no name in this run, and
     * y1 and z1 follow at 40 and 41.
     */
    public static final int a1 = 15;
    /**
     * a2 through v2 rise unbroken from 11 to 32. The names w2 and z2 are arrays, and x2 and y2
     * restart at 0 and 1.
     */
    public static final int a2 = 11;
    public static final int a4 = 5;
    public static final int a5 = 2;
    public static final int a6 = 2;
    public static final int a7 = 5;
    public static final int a8 = 57;
    /**
     * Single lowercase names b through j hold 0 through 8, m through o hold 0 through 2, and q
     * through z hold 0 through 9. The letters a, k, l and p are taken by arrays below, so they
     * break these runs.
     */
    public static final int b = 0;
    public static final int b0 = 9;
    public static final int b1 = 16;
    public static final int b2 = 12;
    /**
     * b3 through u3 hold 0 through 19, then v3 is 21, leaving 20 unnamed. w3 and x3 follow at 22
     * and 23, a3 and y3 are arrays, and z3 restarts at 0.
     */
    public static final int b3 = 0;
    public static final int b4 = 6;
    public static final int b6 = 3;
    public static final int b7 = 6;
    public static final int b8 = 58;
    public static final int c = 1;
    public static final int c0 = 10;
    public static final int c1 = 17;
    public static final int c2 = 13;
    public static final int c3 = 1;
    public static final int c4 = 7;
    public static final int c6 = 4;
    public static final int c7 = 7;
    public static final int c8 = 59;
    public static final int d = 2;
    public static final int d0 = 11;
    public static final int d1 = 18;
    public static final int d2 = 14;
    public static final int d3 = 2;
    public static final int d4 = 8;
    public static final int d5 = 0;
    public static final int d6 = 5;
    public static final int d7 = 8;
    public static final int d8 = 60;
    public static final int e = 3;
    public static final int e0 = 12;
    public static final int e1 = 19;
    public static final int e2 = 15;
    public static final int e3 = 3;
    public static final int e4 = 9;
    public static final int e5 = 1;
    public static final int e6 = 6;
    public static final int e7 = 9;
    public static final int e8 = 61;
    public static final int f = 4;
    public static final int f0 = 13;
    public static final int f1 = 20;
    public static final int f2 = 16;
    public static final int f3 = 4;
    public static final int f5 = 2;
    public static final int f6 = 7;
    public static final int f7 = 10;
    public static final int f8 = 62;
    public static final int g = 5;
    public static final int g0 = 14;
    public static final int g1 = 21;
    public static final int g2 = 17;
    public static final int g3 = 5;
    public static final int g4 = 0;
    public static final int g5 = 3;
    public static final int g6 = 8;
    public static final int g7 = 11;
    /**
     * g8 resumes the long suffix-7/8 run at 65 after f8 = 62. From here each letter adds one, up
     * to p8 = 74, the largest constant in the class.
     */
    public static final int g8 = 65;
    public static final int h = 6;
    public static final int h0 = 15;
    public static final int h1 = 22;
    public static final int h2 = 18;
    public static final int h3 = 6;
    public static final int h4 = 1;
    public static final int h5 = 4;
    public static final int h6 = 9;
    public static final int h7 = 12;
    public static final int h8 = 66;
    public static final int i = 7;
    public static final int i1 = 23;
    public static final int i2 = 19;
    public static final int i3 = 7;
    public static final int i4 = 2;
    public static final int i7 = 13;
    public static final int i8 = 67;
    public static final int j = 8;
    public static final int j1 = 24;
    public static final int j2 = 20;
    public static final int j3 = 8;
    public static final int j4 = 3;
    public static final int j6 = 0;
    public static final int j7 = 14;
    public static final int j8 = 68;
    public static final int k1 = 25;
    public static final int k2 = 21;
    public static final int k3 = 9;
    public static final int k4 = 4;
    public static final int k7 = 15;
    public static final int k8 = 69;
    public static final int l0 = 0;
    public static final int l1 = 26;
    public static final int l2 = 22;
    public static final int l3 = 10;
    public static final int l4 = 5;
    public static final int l6 = 0;
    public static final int l7 = 16;
    public static final int l8 = 70;
    public static final int m = 0;
    public static final int m0 = 1;
    public static final int m1 = 27;
    public static final int m2 = 23;
    public static final int m3 = 11;
    public static final int m4 = 6;
    public static final int m7 = 17;
    public static final int m8 = 71;
    public static final int n = 1;
    public static final int n0 = 2;
    public static final int n1 = 28;
    public static final int n2 = 24;
    public static final int n3 = 12;
    public static final int n4 = 7;
    public static final int n5 = 0;
    public static final int n6 = 0;
    public static final int n7 = 18;
    public static final int n8 = 72;
    public static final int o = 2;
    public static final int o0 = 3;
    public static final int o1 = 29;
    public static final int o2 = 25;
    public static final int o3 = 13;
    public static final int o4 = 11;
    public static final int o6 = 1;
    public static final int o7 = 19;
    public static final int o8 = 73;
    public static final int p0 = 4;
    public static final int p1 = 30;
    public static final int p2 = 26;
    public static final int p3 = 14;
    public static final int p4 = 12;
    public static final int p6 = 2;
    public static final int p7 = 20;
    public static final int p8 = 74;
    public static final int q = 0;
    public static final int q0 = 5;
    public static final int q1 = 31;
    public static final int q2 = 27;
    public static final int q3 = 15;
    public static final int q7 = 21;
    public static final int r = 1;
    public static final int r0 = 6;
    public static final int r1 = 32;
    public static final int r2 = 28;
    public static final int r3 = 16;
    public static final int r4 = 0;
    public static final int r5 = 0;
    public static final int r6 = 0;
    public static final int r7 = 22;
    /**
     * r8, s8 and t8 form a separate short run, 0 to 2, unrelated to the g8-to-p8 run above. The
     * names q8 and u8 are arrays.
     */
    public static final int r8 = 0;
    public static final int s = 2;
    public static final int s0 = 7;
    public static final int s1 = 33;
    public static final int s2 = 29;
    public static final int s3 = 17;
    public static final int s4 = 1;
    public static final int s6 = 1;
    public static final int s7 = 23;
    public static final int s8 = 1;
    public static final int t = 3;
    public static final int t0 = 8;
    public static final int t1 = 34;
    public static final int t2 = 30;
    public static final int t3 = 18;
    public static final int t4 = 2;
    public static final int t6 = 2;
    public static final int t7 = 24;
    public static final int t8 = 2;
    public static final int u = 4;
    public static final int u0 = 9;
    public static final int u1 = 35;
    public static final int u2 = 31;
    public static final int u3 = 19;
    public static final int u4 = 3;
    public static final int u6 = 3;
    public static final int u7 = 25;
    public static final int v = 5;
    public static final int v0 = 10;
    public static final int v1 = 36;
    public static final int v2 = 32;
    public static final int v3 = 21;
    public static final int v4 = 4;
    public static final int v5 = 0;
    public static final int v6 = 4;
    public static final int v7 = 26;
    public static final int w = 6;
    public static final int w0 = 11;
    public static final int w1 = 37;
    public static final int w3 = 22;
    public static final int w4 = 6;
    public static final int w5 = 1;
    public static final int w6 = 5;
    public static final int w7 = 27;
    public static final int x = 7;
    public static final int x0 = 12;
    public static final int x1 = 39;
    public static final int x2 = 0;
    public static final int x3 = 23;
    public static final int x4 = 7;
    public static final int x5 = 2;
    public static final int x6 = 6;
    public static final int x7 = 28;
    public static final int y = 8;
    public static final int y0 = 13;
    public static final int y1 = 40;
    public static final int y2 = 1;
    public static final int y4 = 8;
    public static final int y5 = 3;
    public static final int y6 = 7;
    public static final int y7 = 29;
    public static final int z = 9;
    public static final int z0 = 14;
    public static final int z1 = 41;
    public static final int z3 = 0;
    public static final int z4 = 9;
    public static final int z5 = 4;
    public static final int z6 = 8;
    public static final int z7 = 30;

    /**
     * Every array below lists its entries in strictly ascending order with no repeats. Because of
     * that, java.util.Arrays.binarySearch on any of them returns an entry's index, and adding an
     * entry shifts the index of every larger entry by one. final fixes only the array reference,
     * not the elements. Any code that reads the field can assign into it, and since all readers
     * share one array object, such a write is seen by all of them. a has 9 entries, so only
     * indices 0 to 8 are in bounds.
     */
    public static final int[] a = {16842964, 16843919, 16844096, 2130969301, 2130969357, 2130969706, 2130969707, 2130969708, 2130970323};
    /**
     * k has 4 entries, indices 0 to 3. Its values skip 2130970316 to 2130970318; f4 holds
     * 2130970316 and B4 holds the other two.
     */
    public static final int[] k = {2130970314, 2130970315, 2130970319, 2130970320};
    /**
     * l holds three consecutive values, indices 0 to 2.
     */
    public static final int[] l = {2130969702, 2130969703, 2130969704};
    /**
     * p has 28 entries, indices 0 to 27. It includes two consecutive stretches, 2130968738 to
     * 2130968743 and 2130968745 to 2130968755.
     */
    public static final int[] p = {2130968714, 2130968728, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130969502, 2130969503, 2130969618, 2130969854, 2130969858, 2130970025, 2130970028, 2130970776, 2130970777};
    /**
     * S has 16 entries. The bare name S is this array, while S0 to S7 are ints above.
     */
    public static final int[] S = {16843065, 2130969487, 2130969534, 2130969538, 2130969543, 2130969902, 2130970258, 2130970260, 2130970724, 2130970727, 2130970744, 2130970786, 2130970792, 2130970794, 2130970795, 2130970796};
    public static final int[] i0 = {2130968688, 2130968736, 2130969301, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969491, 2130969864, 2130970017, 2130970052, 2130970054, 2130970055, 2130970173};
    public static final int[] j0 = {16843072, 2130969130, 2130969559, 2130970234, 2130970245};
    /**
     * k0 has 25 entries, indices 0 to 24. Its first five entries match P5's first five at the same
     * indices 0 to 4. 2130970234 and 2130970245 sit at indices 22 and 23 here.
     */
    public static final int[] k0 = {16843039, 16843040, 16843840, 2130968736, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968769, 2130968770, 2130968771, 2130968772, 2130969463, 2130969782, 2130969783, 2130969784, 2130970052, 2130970054, 2130970055, 2130970059, 2130970234, 2130970245, 2130970257};
    public static final int[] J0 = {2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841};
    /**
     * L0 has 42 entries, so indices 0 to 41 are in bounds; any constant above 41 would overrun it.
     */
    public static final int[] L0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968851, 2130968852, 2130968856, 2130968857, 2130968860, 2130968861, 2130968862, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968875, 2130968876, 2130968877, 2130968879, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969320, 2130969488, 2130969508, 2130969513, 2130970177, 2130970234, 2130970245, 2130970263, 2130970602, 2130970617};
    public static final int[] A1 = {2130968850, 2130968871, 2130968872, 2130968873, 2130970229, 2130970275, 2130970276};
    public static final int[] B1 = {2130969533, 2130969536, 2130969539, 2130969541, 2130969542};
    public static final int[] H1 = {2130969035, 2130969038};
    public static final int[] K1 = {2130969036, 2130969826, 2130970230};
    public static final int[] O1 = {2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969171, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969390, 2130969458, 2130969857, 2130970211, 2130970213, 2130970324, 2130970335, 2130970337, 2130970693, 2130970695, 2130970696, 2130970704, 2130970705, 2130970708, 2130970711};
    public static final int[] w2 = {2130969633, 2130969634};
    public static final int[] z2 = {2130968736, 2130970052, 2130970059};
    public static final int[] A2 = {2130969050, 2130969301, 2130969380, 2130969381, 2130969488, 2130970263, 2130970267};
    public static final int[] B2 = {2130968760, 2130968761};
    public static final int[] E2 = {16842766, 2130968736, 2130968737, 2130968776, 2130969301, 2130969320, 2130969398, 2130969399, 2130969488, 2130969504, 2130969856, 2130970148, 2130970177, 2130970234, 2130970245, 2130970263, 2130970770};
    /**
     * F2 holds a single entry equal to B2[0], so 0 is its only valid index.
     */
    public static final int[] F2 = {2130968760};
    public static final int[] H2 = {2130968736, 2130969780, 2130969782, 2130969783, 2130969784};
    public static final int[] I2 = {2130969499, 2130969711};
    public static final int[] J2 = {16843017, 16843264, 2130969460};
    public static final int[] N2 = {2130969780, 2130969782, 2130969783, 2130969784, 2130970052, 2130970054, 2130970055, 2130970057, 2130970059};
    public static final int[] O2 = {2130969532, 2130969540, 2130970740, 2130970742, 2130970743};
    public static final int[] P2 = {2130969138, 2130969139, 2130969154, 2130969538, 2130969542};
    public static final int[] Q2 = {2130968729, 2130968730, 2130968731, 2130968732, 2130968736};
    public static final int[] R2 = {2130969795, 2130969796, 2130969797, 2130969798, 2130969799, 2130969800};
    public static final int[] S2 = {16843296, 16843916, 2130969293, 2130970270, 2130970271, 2130970272, 2130970273};
    public static final int[] a3 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968736, 2130968737, 2130969199, 2130969301, 2130969507, 2130969509, 2130969511, 2130969512, 2130969514, 2130969515, 2130970037, 2130970177, 2130970234, 2130970245, 2130970326, 2130970327, 2130970710};
    public static final int[] y3 = {16842766, 16843027, 2130968809, 2130969548, 2130970234, 2130970245};
    public static final int[] F3 = {16842766, 16843027, 2130968849, 2130969548, 2130970229, 2130970234, 2130970245, 2130970276};
    public static final int[] K3 = {16843277, 2130968736, 2130969234, 2130969237, 2130969238, 2130969239, 2130970023, 2130970160, 2130970809, 2130970810, 2130970811};
    public static final int[] U3 = {16843191, 16843192, 16843193, 16843194, 2130969556, 2130969570, 2130969571, 2130969578, 2130969579, 2130969584};
    public static final int[] f4 = {16843237, 2130968826, 2130968851, 2130968853, 2130968854, 2130968855, 2130968856, 2130970177, 2130970234, 2130970245, 2130970316, 2130970326, 2130970327};
    /**
     * q4 has 11 entries. The same value can sit at different positions in different arrays:
     * 2130970773 is q4[10], H4[1] and k6[0]. An index that finds it in one array does not find it
     * in the others.
     */
    public static final int[] q4 = {16843015, 2130968801, 2130968803, 2130968805, 2130968806, 2130968812, 2130968842, 2130968858, 2130969322, 2130969329, 2130970773};
    public static final int[] B4 = {2130970317, 2130970318};
    public static final int[] C4 = {2130969258, 2130969260, 2130969261, 2130969263, 2130969620};
    public static final int[] H4 = {2130968812, 2130970773};
    /**
     * K4 holds exactly the pair 2130970234 and 2130970245. That pair appears next to each other in
     * many arrays, for example at k0 indices 22 and 23 and at U6 indices 63 and 64.
     */
    public static final int[] K4 = {2130970234, 2130970245};
    public static final int[] N4 = {2130969231, 2130970325};
    public static final int[] Q4 = {2130970648, 2130970649, 2130970650, 2130970651, 2130970729, 2130970730, 2130970731};
    public static final int[] R4 = {16843958, 16844144, 16844159, 2130969455, 2130969710};
    public static final int[] X4 = {16842804, 16844159, 2130969710};
    public static final int[] b5 = {2130968736, 2130969037, 2130969587};
    public static final int[] c5 = {2130969735, 2130969737, 2130970017, 2130970336, 2130970694};
    public static final int[] i5 = {16843093, 16843097, 16843173, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969365, 2130969379, 2130969781, 2130970234};
    public static final int[] j5 = {2130968684, 2130968736, 2130969301, 2130969500, 2130969501, 2130969510, 2130969554, 2130969555, 2130969557, 2130969560, 2130969562, 2130969563, 2130969567, 2130969568, 2130969569, 2130969581, 2130969582, 2130969583, 2130969584, 2130969613, 2130969614, 2130969617, 2130969861, 2130969863};
    public static final int[] k5 = {2130969049, 2130969163, 2130969357, 2130969364, 2130969366, 2130969367, 2130969480, 2130969481, 2130969565, 2130969577, 2130969865, 2130970052, 2130970057, 2130970059, 2130970214, 2130970234, 2130970245, 2130970333};
    public static final int[] l5 = {16842931, 16842964, 16842973, 16843039, 2130968779, 2130969260, 2130969261, 2130969291, 2130969301, 2130969315, 2130969480, 2130969555, 2130969558, 2130969561, 2130969562, 2130969563, 2130969564, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969576, 2130969580, 2130969582, 2130969584, 2130969585, 2130969863, 2130970234, 2130970245, 2130970309, 2130970329, 2130970330, 2130970331, 2130970332, 2130970719};
    /**
     * m5's only entry, 2130969826, is also K1[1].
     */
    public static final int[] m5 = {2130969826};
    public static final int[] o5 = {2130969903, 2130970775};
    public static final int[] p5 = {2130969549};
    public static final int[] q5 = {2130968768};
    public static final int[] s5 = {16842804, 16843039, 16843087, 16843088, 2130968736, 2130969241, 2130969244, 2130969301, 2130969459, 2130969489, 2130969706, 2130969707, 2130970017, 2130970326, 2130970327, 2130970599, 2130970672};
    public static final int[] t5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968701, 2130968702, 2130968717, 2130968726, 2130968736, 2130969039, 2130969129, 2130969243, 2130969464, 2130969480, 2130969489, 2130969516, 2130969626, 2130970156, 2130970157, 2130970215, 2130970216, 2130970217, 2130970334, 2130970344, 2130970772, 2130970784};
    public static final int[] u5 = {2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204};
    public static final int[] F5 = {2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130970234, 2130970245, 2130970326, 2130970327};
    /**
     * P5 has 8 entries, and its first five repeat k0's first five.
     */
    public static final int[] P5 = {16843039, 16843040, 16843840, 2130968736, 2130968762, 2130969193, 2130970234, 2130970245};
    public static final int[] V5 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968843, 2130969478, 2130969479, 2130969612, 2130969615, 2130969904, 2130970645, 2130970646, 2130970647, 2130970652, 2130970653, 2130970654, 2130970658, 2130970659, 2130970660, 2130970661, 2130970662, 2130970666, 2130970667, 2130970668, 2130970669, 2130970724, 2130970725, 2130970726, 2130970728, 2130970732, 2130970733, 2130970734, 2130970735, 2130970736, 2130970737, 2130970738, 2130970739, 2130970741, 2130970743};
    public static final int[] W5 = {2130970279, 2130970280, 2130970281};
    public static final int[] X5 = {16843039, 2130968680, 2130968704, 2130968733, 2130968736, 2130968737, 2130969301, 2130969852, 2130970234, 2130970245};
    public static final int[] i6 = {2130970798};
    public static final int[] k6 = {2130970773};
    public static final int[] m6 = {16842754, 16842994, 16843087};
    /**
     * q6 has 27 entries running from 2130970507 to 2130970535, with only 2130970529 and 2130970532
     * absent from that span.
     */
    public static final int[] q6 = {2130970507, 2130970508, 2130970509, 2130970510, 2130970511, 2130970512, 2130970513, 2130970514, 2130970515, 2130970516, 2130970517, 2130970518, 2130970519, 2130970520, 2130970521, 2130970522, 2130970523, 2130970524, 2130970525, 2130970526, 2130970527, 2130970528, 2130970530, 2130970531, 2130970533, 2130970534, 2130970535};
    public static final int[] S6 = {2130970607};
    /**
     * U6 is the longest array, with 75 entries, so its indices run from 0 to 74. That span matches
     * the full range of the int constants above. 2130970234 and 2130970245 sit at indices 63 and
     * 64, the two values the jump from f8 to g8 leaves without a name in that run.
     */
    public static final int[] U6 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969216, 2130969217, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969330, 2130969331, 2130969363, 2130969483, 2130969484, 2130969485, 2130969486, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130970063, 2130970064, 2130970065, 2130970066, 2130970067, 2130970084, 2130970085, 2130970086, 2130970144, 2130970145, 2130970146, 2130970234, 2130970245, 2130970302, 2130970303, 2130970304, 2130970305, 2130970306, 2130970307, 2130970308, 2130970341, 2130970342, 2130970343};
    public static final int[] q8 = {16842804, 2130969318, 2130969319};
    /**
     * u8 has 9 entries, indices 0 to 8. Its seven smaller values come before 2130968736 and
     * 2130970262, in keeping with the ascending order.
     */
    public static final int[] u8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968736, 2130970262};
}
