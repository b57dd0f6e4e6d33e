// Stand-in for the outside library t.d_2, which can't be had: i() does nothing here.
package t

object d_2 {
    fun i() {}
}
