// Stand-in for brigadier's LiteralArgumentBuilder: empty, present so that BungeeCord's Commands packet class loads.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
