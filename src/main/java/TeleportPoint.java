/*
 * Map entity that loads its tile position, label and destination from a resource, and teleports
 * the actor returned by findActor((byte) 0, false). Each updateLogic call first checks that
 * actor's tile. When the actor is next to the point and its flag steps onto it, the label speech
 * starts; otherwise it stops. When the actor stands on the point, a check of TriStateSet codes
 * chosen by id may hold it back with a toast and a push. If nothing holds it, killed ids are
 * cleared and GameWorld enters the target map, and while enabled is false the blocked message is
 * spoken instead.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TeleportPoint extends Entity {
    /**
     * Read from the file; updateLogic uses it to pick which TriStateSet codes hold the actor back.
     */
    private int teleportId;
    private int targetMap;
    private int targetX;
    private int targetY;
    private int targetDirection;
    /**
     * When false, standing on the point shows blockedMessage instead of teleporting.
     */
    private boolean enabled = true;
    private String blockedMessage;
    private String label;

    /**
     * Reads /co/Tp_<id>.co in this order: a short id, the UTF label, tile x and y, then target
     * map, x, y and direction as signed bytes, and finally a short that is read past.
     */
    public TeleportPoint(int id) {
        super((byte) 3);
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/co/Tp_" + id + ".co");
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.teleportId = dataInputStream.readShort();
            this.label = dataInputStream.readUTF();
            speech.setText(this.label);
            setTileX(dataInputStream.readByte());
            setTileY(dataInputStream.readByte());
            this.targetMap = dataInputStream.readByte();
            this.targetX = dataInputStream.readByte();
            this.targetY = dataInputStream.readByte();
            this.targetDirection = dataInputStream.readByte();
            dataInputStream.readShort();
            dataInputStream.close();
            GameUtil.log("read tp " + id);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set after the try, so it is present even when reading failed.
        this.blockedMessage = "还有事情没有完成";
    }

    @Override
    public final void updateLogic() {
        // When no actor is found, the tick ends with speech unchanged.
        MapObject playerPos = GameWorld.instance.findActor((byte) 0, false);
        if (playerPos == null) {
            return;
        }
        int targetTileX = playerPos.getTileX();
        int targetTileY = playerPos.getTileY();
        // When the actor is not on the point, its tile is stepped one cell by its flag, and the
        // label shows only if that lands on the point. Flag 1 adds 1 to x, 2 subtracts 1, 4 adds 1
        // to y and 8 subtracts 1; other flags leave the tile unchanged, so the label stops. An
        // actor at (4,7) with flag 1 and a point at (5,7) gives (5,7), so the label starts.
        if (targetTileX != getTileX() || targetTileY != getTileY()) {
            switch (playerPos.getFlag()) {
                case 1:
                    targetTileX++;
                    break;
                case 2:
                    targetTileX--;
                    break;
                case 4:
                    targetTileY++;
                    break;
                case 8:
                    targetTileY--;
                    break;
            }
            if (targetTileX != getTileX() || targetTileY != getTileY()) {
                speech.stop();
                return;
            }
            speech.start();
            speech.setText(this.label);
            return;
        }
        // From here the actor stands on the point.
        if (this.enabled) {
            // Each listed id is held while any of its TriStateSet codes is set. Ids with no case,
            // and listed ids whose codes are all clear, fall through to the teleport below.
            switch (this.teleportId) {
                case 4:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_0)) {
                        // While a move is in progress nothing is done this tick. Once the move has
                        // finished, a toast is shown and setMoveDirection is called twice with a
                        // direction byte and 4. Either way the tick ends without teleporting.
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 0, 4);
                            playerPos.setMoveDirection((byte) 0, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 5:
                    // Id 5 is held by any of codes 15 to 19 and pushed with direction byte 1.
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_15) || TriStateSet.instance.isSet(TriStateSet.CODE_16) || TriStateSet.instance.isSet(TriStateSet.CODE_17) || TriStateSet.instance.isSet(TriStateSet.CODE_18) || TriStateSet.instance.isSet(TriStateSet.CODE_19)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 1, 4);
                            playerPos.setMoveDirection((byte) 1, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 6:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_3)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 0, 4);
                            playerPos.setMoveDirection((byte) 0, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 9:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_4) || TriStateSet.instance.isSet(TriStateSet.CODE_5)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 2, 4);
                            playerPos.setMoveDirection((byte) 2, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 11:
                    // Id 11 is held by any of codes 13 to 20.
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_13) || TriStateSet.instance.isSet(TriStateSet.CODE_14) || TriStateSet.instance.isSet(TriStateSet.CODE_15) || TriStateSet.instance.isSet(TriStateSet.CODE_16) || TriStateSet.instance.isSet(TriStateSet.CODE_17) || TriStateSet.instance.isSet(TriStateSet.CODE_18) || TriStateSet.instance.isSet(TriStateSet.CODE_19) || TriStateSet.instance.isSet(TriStateSet.CODE_20)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 1, 4);
                            playerPos.setMoveDirection((byte) 1, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 12:
                    // Id 12 is held by any of codes 6, 7, 9, 10, 11, 12 or 21.
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_6) || TriStateSet.instance.isSet(TriStateSet.CODE_7) || TriStateSet.instance.isSet(TriStateSet.CODE_10) || TriStateSet.instance.isSet(TriStateSet.CODE_9) || TriStateSet.instance.isSet(TriStateSet.CODE_11) || TriStateSet.instance.isSet(TriStateSet.CODE_12) || TriStateSet.instance.isSet(TriStateSet.CODE_21)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 0, 4);
                            playerPos.setMoveDirection((byte) 0, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 14:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_8)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 0, 4);
                            playerPos.setMoveDirection((byte) 0, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 22:
                    // For example, id 22 with CODE_15 set pushes the actor back; with it clear,
                    // the switch breaks and the teleport runs.
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_15)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 2, 4);
                            playerPos.setMoveDirection((byte) 2, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 24:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_16)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 1, 4);
                            playerPos.setMoveDirection((byte) 1, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 26:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_17)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 1, 4);
                            playerPos.setMoveDirection((byte) 1, 4);
                            return;
                        }
                        return;
                    }
                    break;
                case 28:
                    if (TriStateSet.instance.isSet(TriStateSet.CODE_6)) {
                        if (playerPos.isMoveFinished()) {
                            MessageOverlay.showToast("还有事没做不要乱走");
                            playerPos.setMoveDirection((byte) 2, 4);
                            playerPos.setMoveDirection((byte) 2, 4);
                            return;
                        }
                        return;
                    }
                    break;
            }
            // Clears killedIds, then enters the target map with the coordinates and direction read
            // from the file.
            GameWorld.instance.killedIds.clear();
            GameWorld.instance.enterMap(this.targetMap, this.targetX, this.targetY, this.targetDirection);
            return;
        }
        // Reached only when enabled is false.
        speech.setText(this.blockedMessage);
        speech.start();
    }
}
