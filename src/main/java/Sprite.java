/**
 * A FighterState that also links to a following state.
 */
final class Sprite extends FighterState {
    FighterState nextState;
    
    Sprite() {
    }
}
