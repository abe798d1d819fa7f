package fleet.util.async

// Returned by a caller's continuation; only running the caller's body makes one.
class Consumed internal constructor()
