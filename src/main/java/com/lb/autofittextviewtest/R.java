package com.lb.autofittextviewtest;

public final class R {
}
