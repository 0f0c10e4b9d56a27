// Stand-in for net.minecraft.core.QuartPos: conversion between quart (4-block biome cell) and block coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
