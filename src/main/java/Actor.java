/**
 * Common state for game actors, kept as public fields. Each subclass supplies advanceAnimation,
 * which steps its animation and moves to nextState when the strip has played out.
 */
public abstract class Actor {

    public short posX;
    public short posY;
    public short boxWidth;
    public byte animFrame;
    public boolean active;
    public short speedX;
    public short speedY;
    public short maxSpeed;
    public short maxHealth;
    public short damage;
    public short width;
    public short height;
    public short hitTimer;
    public short level;
    public short attackPower;
    public boolean facingLeft;
    public byte state;
    public byte kind;
    public byte flags = 0;
    public byte direction = 0;
    public short attackRange;
    public short mass;
    public short gravity;
    public byte variant;
    public int energy;

    public abstract void advanceAnimation(int nextState, int leftAnim, int rightAnim);
}
