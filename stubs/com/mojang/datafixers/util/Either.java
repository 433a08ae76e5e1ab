// Stand-in for Mojang DataFixerUpper: Either, only the members the mod uses.
package com.mojang.datafixers.util;

import java.util.Optional;

public class Either<L, R> {

    private final L left;

    private Either(L left) {
        this.left = left;
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(value); }

    public Optional<L> left() { return Optional.ofNullable(left); }
}
