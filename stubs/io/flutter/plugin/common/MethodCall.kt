// Stand-in for the Flutter embedding's MethodCall: a method name and its decoded arguments.
package io.flutter.plugin.common

/**
 * This lacks Flutter's argument and hasArgument lookups.
 */
class MethodCall(val method: String, val arguments: Any?)
