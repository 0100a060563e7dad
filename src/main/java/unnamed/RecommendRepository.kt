package unnamed

/**
 * Data source of the recommend screen, whose ViewModel asks nothing of it yet.
 */
class RecommendRepository
