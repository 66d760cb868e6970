// Stand-in for brigadier's RequiredArgumentBuilder: empty, present so that BungeeCord's Commands packet class loads.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
}
