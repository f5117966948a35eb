/*
 * Pairs a bytecode opcode with the invoked method as a value object; equality and hash use both
 * parts, so the same method reached through two different opcodes gives two distinct keys.
 */
package com.obbevia.methods;

import com.google.common.base.Objects;

class MethodInvocation {

  private final int opcode;
  private final MethodInfo method;

  MethodInvocation(final int opcode, final MethodInfo method) {
    this.opcode = opcode;
    this.method = method;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MethodInvocation that = (MethodInvocation) o;
    return opcode == that.opcode &&
            Objects.equal(method, that.method);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(opcode, method);
  }
 
}
