// Stand-in for brigadier's ArgumentBuilder: empty, present so that BungeeCord's Commands packet class loads.
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
