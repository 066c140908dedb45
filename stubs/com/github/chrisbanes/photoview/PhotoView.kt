// Stand-in: the original PhotoView package is not served; io.getstream:photoview, its served fork,
// does the work under the name the project's code imports.
package com.github.chrisbanes.photoview

typealias PhotoView = io.getstream.photoview.PhotoView
