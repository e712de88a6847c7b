/*
 * Builds one closed Path2D outline of a vertical zigzag band when the object is constructed, and
 * fills that same outline with the given color on every draw call. createZigZagGeometry traces it
 * in a fixed order on one path: down the right edge with cubic curves, across the bottom, up the
 * left edge, then back along the top. Three of those steps read a boolean flag that can cut their
 * curves short or shorten the bottom edge. Each flag comes from a lazily linked call site, and the
 * call sites, the bootstrap handle and any linkage failure are cached in one shared four-slot
 * atomic array.
 */
package com.jetbrains.dotCover.ui.lineMarkers

import com.jetbrains.dotCover.DynamicLinker
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Path2D
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * The path is built in the initializer, so height, width and lineWidth must already be final here.
 * With sectionsNumber 0 and all flags false, no curves are added and the outline becomes a plain
 * rectangle lineWidth wide.
 */
internal class RiderDotCoverZigZagMarkersDrawer(
  /**
   * Height of the marker.
   */
  private val height: Double,

  /**
   * Width of the marker.
   */
  private val width: Double,

  /**
   * Width of the marker's left and right lines.
   */
  private val lineWidth: Double,

  /**
   * Number of zigzag sections of the marker.
   */
  sectionsNumber: Int,

  ) {

  /**
   * Geometry for zigzag marker rendering.
   */
  private val ourZigZagGeometry = createZigZagGeometry(sectionsNumber)

  /**
   *   makes zigzag                                                _/\_
   *                                     ,/'------------------------ ------------------------'\,
   *            ,/'-----------------------------------------------------------------------------/,
   *  +--------+------------------------------------------------------------------------------------+
   *  '--------+-----------------------------------------------------------------------------------+'
   *           I`\----------------------------------------------------------------------------\I'
   *           I   '-----------------------------------------------------------------------'   I
   *           I                                                                               I
   */
  private fun createZigZagGeometry(sectionsNumber: Int) : Path2D.Double {
    val figure = Path2D.Double()
    // The right edge starts at x = lineWidth; the top edge later returns to this point.
    figure.moveTo(lineWidth, 0.0)
    // For example, height 12 with 4 sections gives 3 per section.
    val sectionHeight = height / sectionsNumber

    // The steps must run in this order, because each one continues from the point where the
    // previous one stopped.
    addPointsTopToBottom(sectionsNumber, sectionHeight, figure)
    addPointsOnBottom(sectionsNumber, figure)
    addPointsBottomToTop(sectionsNumber, sectionHeight, figure)
    addPointsOnTop(figure)
    figure.closePath()

    return figure
  }

  /**
   * Each hop spans two sections, swinging x from lineWidth out to width and back. With height 12
   * and 4 sections there are two hops, ending at (lineWidth, 12).
   */
  private fun addPointsTopToBottom(sectionsNumber: Int, sectionHeight: Double, figure: Path2D.Double) {
    // When the flag is true, only the first hop is drawn and the method returns before the odd
    // tail.
    val skip = flagTopToBottom(-1481091984456064592L, 132020676062038L)
    var height = 0.0
    val hops = sectionsNumber / 2
    for (i in 0 until hops) {
      figure.curveTo(
        lineWidth, height + sectionHeight * 0.5,
        width, height + sectionHeight * 0.5,
        width, height + sectionHeight
      )
      figure.curveTo(
        width, height + sectionHeight * 1.5,
        lineWidth, height + sectionHeight * 1.5,
        lineWidth, height + sectionHeight * 2
      )
      height += sectionHeight * 2
      if (skip) return
    }
    // An odd count leaves one section, which ends at (width, height). With 3 sections of 4, one
    // hop reaches y = 8 and this curve reaches y = 12.
    if (sectionsNumber % 2 != 0) {
      figure.curveTo(
        lineWidth, height + sectionHeight * 0.5,
        width, height + sectionHeight * 0.5,
        width, height + sectionHeight
      )
    }
  }

  /**
   * Reads the class field height, because no local shadows it here; the end point depends on where
   * the right edge stopped.
   */
  private fun addPointsOnBottom(sectionsNumber: Int, figure: Path2D.Double) {
    if (flagOnBottom(-2212913992186303608L, 75657435472238L)) {
    }
    else {
      // An odd right edge ends at x = width, and the left edge starts at width - lineWidth. The
      // return skips the final line to x = 0.
      if (sectionsNumber % 2 != 0) {
        val down = width - lineWidth
        figure.lineTo(width, height)
        figure.lineTo(down, height)
        return
      }
      else {
        // An even right edge already ends at lineWidth; the next line then reaches x = 0, where an
        // even left edge starts.
        figure.lineTo(lineWidth, height)
      }
    }
    figure.lineTo(0.0, height)
  }

  /**
   * The left edge mirrors the right edge shifted by lineWidth, alternating x between 0 and width -
   * lineWidth. This keeps the band's horizontal thickness equal to lineWidth at every height.
   */
  private fun addPointsBottomToTop(sectionsNumber: Int, sectionHeight: Double, figure: Path2D.Double) {
    val skip = flagBottomToTop(-862974057241215292L, 135339996673058L)
    var height = this.height
    val down = width - lineWidth
    val hops: Int
    if (skip) {
      // When the flag is true, hops is 0 for an even count and 1 for an odd count, and the loop
      // breaks after that one hop.
      hops = sectionsNumber % 2
    }
    else {
      if (sectionsNumber % 2 != 0) {
        // An odd count first spends one section on a curve to x = 0, so the remaining sections
        // pair up into hops.
        figure.curveTo(
          down, height - sectionHeight * 0.5,
          0.0, height - sectionHeight * 0.5,
          0.0, height - sectionHeight
        )
        height -= sectionHeight
      }
      hops = sectionsNumber / 2
    }
    for (i in 0 until hops) {
      figure.curveTo(
        0.0, height - sectionHeight * 0.5,
        down, height - sectionHeight * 0.5,
        down, height - sectionHeight
      )
      figure.curveTo(
        down, height - sectionHeight * 1.5,
        0.0, height - sectionHeight * 1.5,
        0.0, height - sectionHeight * 2
      )
      height -= sectionHeight * 2
      if (skip) break
    }
  }

  /**
   * Closes the top from the left edge at x = 0 back to the start point (lineWidth, 0).
   */
  private fun addPointsOnTop(figure: Path2D.Double) {
    figure.lineTo(0.0, 0.0)
    figure.lineTo(lineWidth, 0.0)
  }


  /**
   * Draws the zigzag marker with the specified [g] and [color].
   */
  fun draw(g: Graphics2D, color: Color) {
    // This sets the color on the caller's Graphics2D and leaves it changed after the call.
    g.color = color
    g.fill(ourZigZagGeometry)
  }

  /**
   * Uses slot 0. The first call links a call site through the bootstrap handle; a LinkageError is
   * cached too, so later calls rethrow it without linking again.
   */
  private fun flagTopToBottom(first: Long, second: Long): Boolean {
    var linked = LinkageCell.cells.get(0)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(0, null, error)
      }
    }
    try {
      // invokeExact needs the target type to be exactly (long, long)boolean, which site checks
      // before the call site is cached.
      return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
    } catch (thrown: Throwable) {
      // pass rethrows the original throwable unchanged, so this throw only gives the expression a
      // type.
      throw LinkageCell.pass(thrown)
    }
  }

  /**
   * Same scheme as flagTopToBottom, using slot 2.
   */
  private fun flagOnBottom(first: Long, second: Long): Boolean {
    var linked = LinkageCell.cells.get(2)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(2, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
    } catch (thrown: Throwable) {
      throw LinkageCell.pass(thrown)
    }
  }

  /**
   * Same scheme as flagTopToBottom, using slot 3.
   */
  private fun flagBottomToTop(first: Long, second: Long): Boolean {
    var linked = LinkageCell.cells.get(3)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null)
      } catch (error: LinkageError) {
        LinkageCell.keep(3, null, error)
      }
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
    } catch (thrown: Throwable) {
      throw LinkageCell.pass(thrown)
    }
  }

  /**
   * Uses slot 1. A ReflectiveOperationException is converted by failure into a LinkageError, so it
   * is cached and rethrown like any other linkage failure.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked = LinkageCell.cells.get(1)
    if (linked == null) {
      linked = try {
        LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker::class.java, "", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        LinkageCell.keep(1, null, LinkageCell.failure(error))
      } catch (error: LinkageError) {
        LinkageCell.keep(1, null, error)
      }
    }
    return linked.get() as MethodHandle
  }

  /**
   * Follows the standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning
   * CallSite.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun flagType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
    return MethodType.methodType(Boolean::class.javaPrimitiveType!!, parameters)
  }

  /**
   * Holds either a linked value or the error from linking it; get rethrows that error on every
   * call.
   */
  private class LinkageCell private constructor(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
      if (this.error != null) {
        throw this.error
      }
      return this.value
    }

    companion object {
      /**
       * Slots 0, 2 and 3 hold the flag call sites, and slot 1 holds the bootstrap handle.
       */
      val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray<LinkageCell?>(4)

      fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
        // Only the first write into an empty slot wins. Racing threads all return that stored
        // cell, so they share one result.
        cells.compareAndSet(cell, null, LinkageCell(value, error))
        return cells.get(cell)!!
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // arguments[2] is the requested MethodType, so a call site with any other target type is
          // rejected.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          // Errors pass through unchanged so that callers can catch a LinkageError and cache it.
          // Any other throwable is wrapped in BootstrapMethodError.
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Requires a bootstrap that takes a Lookup first and at least two parameters. Its result
       * goes through an identity handle for the Class in arguments[2], which checks it against
       * that class.
       */
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap
              .type()
              .parameterType(0) != MethodHandles.Lookup::class.java
          ) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Prefers a LinkageError cause if one exists. Otherwise it maps access, method and field
       * lookup failures to their matching LinkageError subtypes, and any other failure becomes
       * IncompatibleClassChangeError.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) {
          return thrown.cause as LinkageError
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The new error takes the exception's own cause if it has one, otherwise the exception
        // itself.
        error.initCause(if (thrown.cause != null) thrown.cause else thrown)
        return error
      }

      /**
       * Rethrows its argument as-is, which lets checked throwables escape from Kotlin callers.
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
