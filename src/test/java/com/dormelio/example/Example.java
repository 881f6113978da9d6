package com.dormelio.example;

/** A class of a caller's package, whose resources the tests hold. */
public class Example
{
}
