package com.drabenix.update.actions;

public class UpdateClassLoader
  extends ClassLoader
{
  // default constructor: the parent is the loader of the updater, so that an action implements the
  // updater's own UpdateAction
  public UpdateClassLoader() {
    super(UpdateClassLoader.class.getClassLoader());
  }

  /**
   * Creates a class from the given byte code and class name.
   *
   * @param name class name
   * @param byteCode byte code of class
   * @throws ClassFormatError throws class format error if byte code is invalid
   */
  public void defineClass(String name, byte [] byteCode)
            throws ClassFormatError
  {
    // The whole array is defined as one class. Defining the same name twice in this loader throws
    // LinkageError.
    defineClass(name, byteCode, 0, byteCode.length);
  }
}
