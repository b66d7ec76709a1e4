// Stand-in for the HTTP client repackaged in the SDK (a request body). No caller builds one: a
// POST with a null body sends an empty body.
package com.tencent.klevin.b.c;

public abstract class N {
}
