import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener
{
    private int[] carY = new int[8];
    private boolean paused = false;
    private Image backImage;
    private Image frontImage;
    private Image overlayImage;
    private int counter;
    private Image needleHubImage;
    private Image type19Image;
    private Image type21Image;
    private Image type20Image;
    private Image type22Image;
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private int fadeLevel = 0;
    private Image blinkImageA;
    private Image blinkImageB;
    private Image type25Image;
    private Image type26Image;
    private Image type26LateImage;
    private Image type24Image;
    private Image type24AltImage;
    private Image beamLeftImage;
    private Image beamRightImage;
    private Sprite[] objects = null;
    private Image type27Image;
    private Image type28Image;
    private int firstObject;
    private int objectEnd;
    private int sequenceTimer;
    private int needleAngle;
    private Image debrisImage;
    private Image exhaustImage;
    private Image emberImage;
    private Image smokeImage;
    private Image flameImage;
    private Image sparkImage;
    private int[] timers = new int[10];
    private boolean bannerRaised;
    private int explosionStage = 0;

    /**
     * Draws rising smoke, flames and sparks above the given point; the puffs cycle every 2000 time units.
     * A size of 2 adds the larger burst.
     */
    private void drawSmoke(Graphics graphics, int x, int y, int size, int time) {
        int phase = time % 2000;
        int step = 0;
        if (phase < 400) {
            graphics.drawImage(smokeImage, x, y - 3 - random(2) - 1, 0);
        }
        if (phase < 500 && phase > 100) {
            graphics.drawImage(smokeImage, x - 1 + random(3), y - 10 - random(2) - 1, 0);
        }
        if (phase < 600 && phase > 200) {
            graphics.drawImage(smokeImage, x - 1 + random(3), y - 16 - random(2) - 1, 0);
        }
        if (phase < 700 && phase > 300) {
            graphics.drawImage(smokeImage, x - 1 + random(3), y - 21 - random(2) - 2, 0);
        }
        if (size == 2) {
            if (phase < 900 && phase > 400) {
                graphics.drawImage(flameImage, x - 1 + random(3), y - 25 - random(2) - 3, 0);
            }
            if (phase < 1000 && phase > 500) {
                graphics.drawImage(flameImage, x - 1 + random(3), y - 28 - random(2) - 3, 0);
            }
            if (phase < 1100 && phase > 600) {
                graphics.drawImage(flameImage, x - 7 + random(3), y - 31 - random(2) - 3, 0);
            }
            if (phase < 1200 && phase > 700) {
                graphics.drawImage(flameImage, x + 6 + random(3), y - 32 - random(2) - 4, 0);
            }
            if (phase < 1500 && phase > 1000) {
                graphics.drawImage(smokeImage, x - 10 + random(3), y - 18 - random(2), 0);
            }
            if (phase < 1750 && phase > 1250) {
                graphics.drawImage(smokeImage, x - 13 + random(3), y - random(2), 0);
            }
            if (phase < 1500 && phase > 1000) {
                graphics.drawImage(smokeImage, x + 10 + random(3), y - 18 - random(2), 0);
            }
            if (phase < 1750 && phase > 1250) {
                graphics.drawImage(smokeImage, x + 13 + random(3), y - random(2), 0);
            }
        } else {
            if (phase < 900 && phase > 400) {
                graphics.drawImage(smokeImage, x - 5 + random(3), y - 15 - random(2), 0);
            }
            if (phase < 900 && phase > 400) {
                graphics.drawImage(smokeImage, x + 5 + random(3), y - 16 - random(2), 0);
            }
        }
        if (phase < 650 && phase > 150) {
            graphics.drawImage(sparkImage, x + 1 + random(3), y - 13 - random(2), 0);
        }
        if (phase < 750 && phase > 250) {
            graphics.drawImage(sparkImage, x - 3 + random(3), y - 18 - random(2), 0);
        }
        if (phase < 1050 && phase > 550) {
            graphics.drawImage(sparkImage, x - 1 + random(3), y - 30 - random(2), 0);
        }
        if (phase < 1400 && phase > 900) {
            graphics.drawImage(sparkImage, x - 10 + random(3), y - 28 - random(2) - 2, 0);
        }
        if (phase < 1400 && phase > 900) {
            graphics.drawImage(sparkImage, x + 9 + random(3), y - 27 - random(2) - 2, 0);
        }
    }

    /**
     * Draws the level objects of the given layer (0 draws all layers), back to front.
     */
    private void drawObjects(Graphics graphics, int layer) {
        for (int index = objectEnd - 1; index >= firstObject; index--) {
            Sprite object;
            if ((object = objects[index]).layer == layer || layer == 0) {
                int x = object.getCenterX() - cameraX;
                int y = screenHeight - object.getY() + cameraY;
                int width = object.width;
                int height = object.height;
                int type = object.type;
                Image image = null;
                switch (type) {
                    case 18:
                        graphics.setColor(6566400);
                        graphics.fillRect(x - 14, y - 3, width + 1, 3);
                        graphics.drawLine(x - 2, y - 94, x - 14, y - 3);
                        graphics.drawLine(x - 2 - 1, y - 94, x - 14 - 1, y - 3);
                        graphics.drawLine(x + 2, y - 94, x + 14, y - 3);
                        graphics.drawLine(x + 2 + 1, y - 94, x + 14 + 1, y - 3);
                        graphics.drawLine(x - 9, y - 47, x + 9, y - 47);
                        graphics.drawLine(x - 9, y - 47 + 1, x + 9, y - 47 + 1);
                        graphics.drawLine(x - 6, y - 75, x + 6, y - 75);
                        graphics.drawLine(x - 6, y - 75 + 1, x + 6, y - 75 + 1);
                        graphics.drawLine(x - 12, y - 24, x + 12, y - 24);
                        graphics.drawLine(x - 12, y - 24 + 1, x + 12, y - 24 + 1);
                        graphics.drawLine(x - 6, y - 75, x + 9, y - 47 + 1);
                        graphics.drawLine(x + 6, y - 75, x - 9, y - 47 + 1);
                        graphics.drawLine(x - 9, y - 47, x + 12, y - 24 + 1);
                        graphics.drawLine(x + 9, y - 47, x - 12, y - 24 + 1);
                        graphics.drawLine(x - 12, y - 24, x + 14, y - 3 + 1);
                        graphics.drawLine(x + 12, y - 24, x - 14, y - 3 + 1);
                        if (object.intact || player.timer < 5000) {
                            graphics.setColor(3158064);
                            graphics.fillRect(x - 1, y - 120, 3, 36);
                            graphics.fillArc(x - 4, y - 84 - 4, 8, 8, 180, 180);
                            graphics.fillRect(x - 7, y - 108, 14, 2);
                            graphics.fillRect(x - 7, y - 108 - 1, 2, 4);
                            graphics.fillRect(x + 7, y - 108 - 1, 2, 4);
                            int swing = height / 6 - object.timer / 3 % (height / 3);
                            if (object.intact) {
                                graphics.setColor(0);
                                graphics.drawLine(x - 7 + 1, y - 108 - 1, x - 7 + 1, y - 108 - 1 - Math.abs(swing));
                                graphics.drawLine(x - 7 + 1, y - 108 + 1, x - 7 + 1, y - 108 + 1 + Math.abs(swing));
                                graphics.setColor(3158064);
                                graphics.drawLine(x, y - 120, x + 7, y - 108 - 1);
                                graphics.drawLine(x, y - 94, x + 7, y - 108 + 1);
                                if (swing < 0) {
                                    graphics.drawLine(x - 7, y - 108 - 4, x - 7, y - 108 - 1 - Math.abs(swing));
                                    graphics.drawLine(x - 7 + 2, y - 108 + 4, x - 7 + 2, y - 108 + 1 + Math.abs(swing));
                                } else {
                                    graphics.drawLine(x - 7 + 2, y - 108 - 4, x - 7 + 2, y - 108 - 1 - Math.abs(swing));
                                    graphics.drawLine(x - 7, y - 108 + 4, x - 7, y - 108 + 1 + Math.abs(swing));
                                }
                                graphics.setColor(11291207);
                                for (int row = 0; row < 14; row++) {
                                    graphics.drawLine(x + 7 + 1 + row, y - 108 - (row + 1 >> 1), x + 7 + 1 + row,
                                            y - 108 + (row + 1 >> 1));
                                }
                            }
                        }
                        if (!object.intact) {
                            int swing = height / 6 - object.timer / 3 % (height / 3);
                            graphics.drawLine(x - 7 + (object.timer >> 3), y - 108 - 1 - Math.abs(swing) + object.timer / 20,
                                    x - 7 + (object.timer >> 3), y - 108 + 2 * Math.abs(swing) + object.timer / 20);
                            int drop = 0;
                            if (player.timer > 5000 && (player.timer - 5000) / 5 < height) {
                                drop = (player.timer - 5000) / 5;
                            } else if (player.timer > 5000) {
                                drop = height;
                            }
                            graphics.setColor(3158064);
                            graphics.fillRect(x - 1, y - 120 + drop, 3, 36);
                            graphics.fillArc(x - 4, y - 84 - 4 + drop, 8, 8, 180, 180);
                            graphics.fillRect(x - 7, y - 108 + drop, 14, 2);
                            graphics.fillRect(x - 7, y - 108 - 1 + drop, 2, 4);
                            graphics.fillRect(x + 7, y - 108 - 1 + drop, 2, 4);
                            graphics.setColor(3158064);
                            graphics.drawLine(x, y - 120 + drop, x + 7, y - 108 - 1 + drop);
                            graphics.drawLine(x, y - 94 + drop, x + 7, y - 108 + 1 + drop);
                            graphics.setColor(11291207);
                            graphics.drawLine(x + 7 + 1, y - 108 + 1 + drop, x + 7 + 1, y - 108 + 14 + 1 + drop);
                            graphics.drawLine(x + 7 + 1, y - 108 + 1 + drop, x + 7, y - 108 + 14 + 1 + drop);
                            graphics.drawLine(x + 7 + 1, y - 108 + 1 + drop, x + 7 + 2, y - 108 + 14 + 1 + drop);
                        }
                        break;
                    case 19:
                        image = type19Image;
                        break;
                    case 20:
                        image = type20Image;
                        break;
                    case 21:
                        image = type21Image;
                        break;
                    case 22:
                        image = type22Image;
                        break;
                    case 23:
                        graphics.setColor(3158064);
                        graphics.drawLine(x + width / 6, y - 3 * height / 4, x, y);
                        graphics.drawLine(x + width / 6, y - 3 * height / 4, x + width / 3, y);
                        graphics.drawLine(x + width / 6 - 1, y - 3 * height / 4, x - 1, y);
                        graphics.drawLine(x + width / 6 + 1, y - 3 * height / 4, x + width / 3 + 1, y);
                        graphics.setColor(4210752);
                        graphics.fillRect(x + width / 6 - 1, y - 3 * height / 4, 3, 3 * height / 4);
                        graphics.setColor(3158064);
                        graphics.drawLine(x - width / 6, y - height / 4, x + 5 * width / 18 + 1, y - height / 4);
                        graphics.drawLine(x + width / 9, y - 2 * height / 4, x + width / 9, y - height / 4);
                        graphics.drawLine(x + 2 * width / 9, y - 2 * height / 4, x + 2 * width / 9, y - height / 4);
                        graphics.drawLine(x + width / 18, y - height / 4, x + 2 * width / 9, y);
                        graphics.drawLine(x + 5 * width / 18 + 1, y - height / 4, x + width / 9, y);
                        graphics.fillRect(x - width / 6 - 3, y - height / 4, width / 12, height / 4);
                        graphics.fillRect(x - width / 2, y, 9 * width / 10, 4);
                        graphics.fillRect(x - 2 * width / 5, y - 3, width / 5, 3);
                        graphics.setColor(4210752);
                        graphics.fillRect(x - width / 2, y - 2, 9 * width / 10, 2);
                        graphics.drawLine(x - width / 4, y - 2, x - width / 4, y + 1);
                        graphics.drawLine(x, y - 2, x, y + 1);
                        graphics.drawLine(x + width / 4, y - 2, x + width / 4, y + 1);
                        if (object.intact) {
                            graphics.setColor(3158064);
                            int stroke = Math.abs(height / 4 - object.timer / 50 % height / 2);
                            for (int line = 0; line < height / 13; line++) {
                                graphics.drawLine(x - width / 3 + Math.abs(stroke) / 2, y - 3 * height / 4 + stroke - 1 - line,
                                        x + 5 * width / 12 - Math.abs(stroke) / 4 + 2, y - 3 * height / 5 - stroke / 2 - 1 - line);
                            }
                            graphics.drawImage(flameImage, x - flameImage.getWidth() / 2 + width / 2 - 1 + random(3),
                                    y - flameImage.getHeight() / 2, 0);
                            graphics.setColor(4210752);
                            graphics.drawLine(x + 5 * width / 12 - Math.abs(stroke) / 4 + beamRightImage.getWidth(),
                                    y - 3 * height / 5 - stroke / 2 - 2, x + width / 2, y);
                            graphics.fillRect(x - width / 6, y - 3 * height / 4 + stroke / 2, 2, height / 2 - stroke / 2 + 2);
                            graphics.fillArc(x - width / 6 - 2, y - 3 * height / 4 + stroke / 2 - 2, 6, 6, 0, 360);
                            graphics.drawImage(beamLeftImage, x - width / 3 + Math.abs(stroke) / 2 - beamLeftImage.getWidth() / 2,
                                    y - 3 * height / 4 + stroke - 2 - beamLeftImage.getHeight() / 2, 0);
                            graphics.drawImage(beamRightImage, x + 5 * width / 12 - Math.abs(stroke) / 4,
                                    y - 3 * height / 5 - stroke / 2 - 2 - beamRightImage.getHeight() / 2, 0);
                            drawSmoke(graphics, x - flameImage.getWidth() / 2 + width / 2, y, 1, object.timer);
                            break;
                        }
                        // destroyed: the beam falls down, then the player is carried along with it
                        graphics.setColor(0);
                        if (object.timer / 30 < 3 * height / 4 - 5) {
                            graphics.fillRect(x - width / 3, y - 3 * height / 4 + object.timer / 30, 3 * width / 4, 3);
                            graphics.drawImage(beamLeftImage, x - width / 3 - beamLeftImage.getWidth() / 2,
                                    y - 3 * height / 4 + object.timer / 30 - beamLeftImage.getHeight() / 2, 0);
                            graphics.drawImage(beamRightImage, x + 5 * width / 12, y - 3 * height / 5 + object.timer / 30 - beamRightImage.getHeight() / 2, 0);
                            drawSmoke(graphics, x - flameImage.getWidth() / 2 + width / 2, y, 1, object.timer);
                            sequenceTimer = 4000;
                            if (player.getCenterX() > object.getCenterX() + width / 2 - 3) {
                                player.speed = 0;
                            }
                            break;
                        }
                        graphics.fillRect(x - width / 2, y - 5, width, 2);
                        graphics.drawImage(beamLeftImage, x - width / 2 - beamLeftImage.getWidth() / 2, y - 5 - beamLeftImage.getHeight() / 2, 0);
                        graphics.drawImage(beamRightImage, x + width / 2 - beamRightImage.getWidth(), y - 5 - beamRightImage.getHeight() / 2, 0);
                        drawSmoke(graphics, x - flameImage.getWidth() / 2 + width / 2, y, 2, object.timer);
                        player.speed = 0;
                        player.setPosition(player.getX(), object.getY() + 38 - Math.abs((1000 - object.timer % 2000) / 30));
                        break;
                    case 24:
                        if (object.intact) {
                            image = type24Image;
                            if (object.timer % 300 > 150) {
                                image = type24AltImage;
                            }
                            break;
                        }
                        explosionStage = player.timer / 200;
                        graphics.drawImage(type24AltImage, x - 3 + random(10), y - 7 + random(10), 33);
                        graphics.drawImage(emberImage, x - 6 + random(10), y - 4 + random(7), 33);
                        graphics.drawImage(emberImage, x - 6 + random(10), y - height / 2 - 4 + random(10), 33);
                        graphics.drawImage(emberImage, x - width / 3 - 6 + random(10), y - height / 4 - 4 + random(10), 33);
                        graphics.drawImage(emberImage, x + width / 3 - 6 + random(10), y - height / 4 - 4 + random(10), 33);
                        graphics.drawImage(debrisImage, x - width / 3 - 3 + random(10), y - height / 2 - 4 + random(7), 33);
                        graphics.drawImage(debrisImage, x + width / 3 - 6 + random(10), y - height / 2 - 4 + random(7), 33);
                        player.setPosition(object.getX() + 1 - random(4), object.getY() + height / 2 + random(10));
                        if (timers[9] < 0) {
                            onExplosionTimeout();
                        }
                        break;
                    case 25:
                        image = type25Image;
                        if (!object.intact) {
                            int lift = 0;
                            if (bannerRaised) {
                                lift = 35;
                            }
                            if (object.timer % 300 > 150) {
                                graphics.drawImage(blinkImageA, screenWidth * sequenceTimer / 4000, screenHeight / 2 - 3 - lift, 0);
                            } else {
                                graphics.drawImage(blinkImageB, screenWidth * sequenceTimer / 4000, screenHeight / 2 - 3 - lift, 0);
                            }
                            if (sequenceTimer < 1900 && sequenceTimer > 1000) {
                                graphics.drawImage(sparkImage, screenWidth / 2 - 2, screenHeight / 2 + screenHeight * (2000 - sequenceTimer) / 4000 - lift, 0);
                                break;
                            }
                            if (sequenceTimer < 1000) {
                                fadeLevel = sequenceTimer >> 2;
                            }
                        }
                        break;
                    case 26:
                        image = type26Image;
                        if (type26LateImage != null && player.timer > 1000) {
                            image = type26LateImage;
                        }
                        break;
                    case 27:
                        image = type27Image;
                        break;
                    case 28:
                        {
                            image = type28Image;
                            int phase = object.timer >> 4;
                            if (object.intact) {
                                y = y - 1 + random(2);
                                graphics.drawImage(exhaustImage, x - width / 2 - phase % (width / 3) - 1 + random(3),
                                        y - height / 4 + phase % (width / 3) / 4 - 1 + random(3), 0);
                                break;
                            }
                            graphics.drawImage(exhaustImage, x + width / 4 + random(3), y - 3 * height / 4 - phase % height - random(2), 0);
                            if (phase % height < height / 5) {
                                graphics.drawImage(emberImage, x + width / 4 + random(3), y - 3 * height / 4 - height - random(10), 0);
                            }
                            y += 2;
                            break;
                        }
                    default:
                        break;
                }
                if (image != null) {
                    graphics.drawImage(image, x, y, 33);
                }
            }
        }
    }

    /**
     * Draws the rotated needle as a quad filled line by line with a white-to-black gradient,
     * using 16.16 fixed-point sine and cosine.
     */
    private void drawNeedle(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        int offsetZ = 0;
        int angle;
        int cosLong = cosFixed(angle = needleAngle * 4096 / 262144) * 45;
        int sinLong = sinFixed(angle) * 45;
        int sinWide = sinFixed(angle) * 7;
        int cosWide = cosFixed(angle) * 7;
        int pivotX = 22 - cameraX;
        int pivotY = screenHeight - 25 + cameraY;
        int baseX = pivotX - sinWide / 65536;
        int baseY = pivotY - cosWide / 65536;
        int tipLeftX = pivotX + (cosLong - sinWide) / 65536;
        int tipLeftY = pivotY - (sinLong + cosWide) / 65536;
        int tipRightX = pivotX + (cosLong + sinWide) / 65536;
        int tipRightY = pivotY - (sinLong - cosWide) / 65536;
        int spanX = tipRightX - tipLeftX;
        int spanY = tipRightY - tipLeftY;
        int lineX = tipLeftX;
        int lineY = tipLeftY;
        int lineBaseX = baseX;
        int lineBaseY = baseY;
        int red = 255;
        int green = 255;
        int blue = 255;
        int endRed = 0;
        int endGreen = 0;
        int endBlue = 0;
        int steps = Math.abs(spanX) + Math.abs(spanY);
        int redStep = -255 / steps;
        int greenStep = -255 / steps;
        int blueStep = -255 / steps;
        for (int step = 0; step < steps; step++) {
            graphics.setColor(red, green, blue);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            graphics.drawLine(lineX, lineY, lineBaseX, lineBaseY);
            int remainingX = tipRightX - lineX;
            int remainingY = tipRightY - lineY;
            int crossA = spanX * remainingY;
            int crossB = remainingX * spanY;
            if (crossA < crossB) {
                lineX++;
                lineBaseX++;
            } else if (crossA > crossB) {
                lineY++;
                lineBaseY++;
            } else if (remainingX > remainingY) {
                lineX++;
                lineBaseX++;
            } else {
                lineY++;
                lineBaseY++;
            }
        }
        graphics.drawImage(needleHubImage, pivotX, pivotY + 8, 3);
    }
}
