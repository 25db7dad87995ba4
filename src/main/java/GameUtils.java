import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏核心工具类 - 提供音频播放、资源加载、数学工具等
final class GameUtils {
    // 核心组件
    static DataReader resources;
    static MidiPlayer soundPlayer;
    private static GameCanvasBase canvas;

    // 随机数生成器
    private static Random rng;

    // 屏幕尺寸
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;

    static int pageIndex = -1;

    // 数值限制
    static int maxValue;
    private static int wrapLimit;

    // 音频开关
    static boolean soundEnabled = true;
    private static long startTime = 0;

    // 1. 播放MIDI音效
    static void playSound(int soundId) {
        if (soundEnabled && soundId >= 0) {
            soundPlayer.play(soundId);
        }
    }

    // 2. 停止音效，返回音乐是否在播放
    static boolean isSoundPlaying() {
        return soundPlayer.stopPlayback();
    }

    // 3. 启用/禁用音效并管理资源
    static void setSoundEnabled(boolean enable) {
        if (!enable) {
            try {
                soundPlayer.stopPlayback();
            } catch (Throwable e) {}
        }
        soundEnabled = enable;
    }

    private static long lastTick;
    private static int keyState;
    private static int inputMask;

    // 4. 选择并复制章节文本
    static int selectPage(int pageNum) {
        if (pageNum < 0 || pageNum >= 6) {
            pageNum = 0;
        }
        pageText = null;
        System.gc();
        pageText = new char[pageTexts[pageNum].length][];
        for (int i = 0; i < pageTexts[pageNum].length; i++) {
            pageText[i] = new char[pageTexts[pageNum][i].length];
            for (int j = 0; j < pageTexts[pageNum][i].length; j++) {
                pageText[i][j] = pageTexts[pageNum][i][j];
            }
        }
        pageIndex = pageNum;
        saveRecord();
        return pageIndex;
    }

    // 6. 大括号字符
    static char[] openBrace = {'{'};
    static char[] closeBrace = {'}'};

    // 7. 尖括号字符
    static char[] openAngle = {'<'};  // Less-than sign
    static char[] closeAngle = {'>'}; // Greater-than sign

    // 8. 计数器
    static int counter = 0;

    // 9. 追加字符数组（遇到源数组中的'\0'停止）
    static void appendChars(char[] dest, char[] src) {
        int i = 0;
        while (i < dest.length && dest[i] != '\0') {
            i++;
        }

        int j = 0;
        while (i < dest.length && j < src.length && src[j] != '\0') {
            dest[i++] = src[j++];
        }
    }

    // 10. 定点数乘法（右移10位）
    static int multiplyFixed(int a, int b) {
        return (a * b) >> 10;
    }

    // 11. 16位整数提取（忽略参数3）
    static short shortAt(short[] arr, int idx, int zero) {
        return (arr != null && idx < arr.length && idx >= 0)
                ? arr[idx]
                : 0;
    }

    // 12. 整型数组排序
    static void sortInts(int[] arr, boolean ascending) {
        for (int i = 0; i < arr.length - 1; i++) {
            boolean swap = ascending
                    ? arr[i] > arr[i + 1]
                    : arr[i] < arr[i + 1];
            if (swap) {
                int temp = arr[i];
                arr[i] = arr[i + 1];
                arr[i + 1] = temp;
                i -= 2;
                if (i < -1) i = -1;
            }
        }
    }

    // 14. 精灵对象排序
    static void sortSprites(Sprite[] sprites, int count) {
        for (int i = 0; i < count - 1; i++) {
            if (sprites[i].y < sprites[i + 1].y) {
                Sprite temp = sprites[i];
                sprites[i] = sprites[i + 1];
                sprites[i + 1] = temp;
                i -= 2;
                if (i < -1) i = -1;
            }
        }
    }

    // 15. 精灵屏幕位置计算
    static int spriteScreenY(Sprite sprite) {
        short[] anchor = sprite.anchorOffsets[sprite.frame];
        int baseY = anchor[1];
        int animId = sprite.facing;

        // 根据动画调整Y基准
        if (animId == 5 || animId == 4) baseY = anchor[0];
        if (animId == 3 || animId == 1) baseY = -(sprite.curHeight + baseY);
        if (animId == 6 || animId == 7) baseY = -(sprite.curHeight + anchor[0]);

        return -baseY - sprite.curHeight;
    }

    // 16. 起始计时器
    static void startTimer() {
        lastTick = startTime = System.currentTimeMillis();
    }

    // 17. 自计时开始经过的毫秒数
    static int elapsedMillis() {
        long current = System.currentTimeMillis();
        return (int)(current - startTime);
    }

    // 18. 帧时间差
    static int frameDelta() {
        long current = System.currentTimeMillis();
        long delta = current - lastTick;
        lastTick = current;
        return (int)delta;
    }

    // 19. 设置输入
    static void setInputMask(int mask) {
        inputMask = mask;
        keyState = canvas.keyChecker();
    }

    // 20. 检测按键事件
    static boolean isKeyJustPressed() {
        boolean triggered = false;
        int keys = canvas.keyChecker();

        if ((keys & inputMask) != 0) {
            if (keyState == 0) {
                triggered = true;
                keyState = keys;
            }
        } else {
            keyState = 0;  // 重置检测
        }
        return triggered;
    }

    // 21. 重置按键状态
    static void clearKeys() {
        canvas.keyState = 0;
    }

    // 22. 初始化游戏框架
    static void initialize(GameCanvasBase gameCanvas) {
        soundPlayer = new MidiPlayer();
        rng = new Random();
        resources = new DataReader();

        // 累加查找表
        for (int i = 1; i < ResourceTable.lookupTable.length; i++) {
            if (ResourceTable.lookupTable[i] > 0) {
                ResourceTable.lookupTable[i] += ResourceTable.lookupTable[i - 1];
            }
        }
        canvas = gameCanvas;
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        screenHeight = 128;  // 固定屏幕高度
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        maxValue = 100000;
        wrapLimit = 96;
    }

    // 23. 锚点对齐算法
    static int alignedX(int width, int alignFlags) {
        if ((alignFlags & 1) != 0) return width / 2;
        if ((alignFlags & 8) != 0) return width - 1;
        return 0;
    }

    static int alignedY(int height, int alignFlags) {
        if ((alignFlags & 2) != 0) return height / 2;
        if ((alignFlags & 32) != 0) return height - 1;
        return 0;
    }

    // 24. 线程休眠
    static void sleep(long delay) {
        try {
            if (delay > 0L) {
                Thread.sleep(delay);  // 短暂停顿
            }
        } catch (Exception e) {
            // 忽略中断异常
        }
    }

    // 25. 垃圾回收并短暂休眠
    static void gcAndSleep() {
        System.gc();
        sleep(100L);
    }

    // 26. 基于随机数生成指定范围的随机正负
    static int randomInRange(int negativeBudget, int range, boolean allowPositive) {
        int randomValue = range > 0 ? rng.nextInt() % range : negativeBudget;
        if (randomValue < 0) {
            if (!allowPositive) {
                return randomValue - negativeBudget;
            }
            randomValue = -randomValue;
        }
        return randomValue + negativeBudget;
    }

    // 27. 数值约束
    static int clamp(int value, int min, int max) {
        return min <= max
                ? (value < min ? min : (value > max ? max : value))
                : (value < max ? max : (value > min ? min : value));
    }

    // 28. 数组洗牌
    static void shuffle(short[] arr, int iterations) {
        for (int i = 0; i < iterations; i++) {
            short idx1 = (short)randomInRange(0, arr.length, true);
            short idx2 = (short)randomInRange(0, arr.length, true);
            short temp = arr[idx1];
            arr[idx1] = arr[idx2];
            arr[idx2] = temp;
        }
    }

    // 29. 字符数组填充0
    static void fillZeros(char[] arr, int startIdx) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = '0';
        }
    }

    // 30. 数组清零
    static void clearInts(int[] arr, int startIdx) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
    }

    // 31. 转字符数组
    static char[] intToChars(int number) {
        return new StringBuffer()
                .append("")
                .append(number)
                .toString()
                .toCharArray();
    }

    // 32. 获取完整屏幕的剪切区域
    static void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    // 33. 按指定宽高设置剪切区域（原点固定为0,0）
    static void clipToRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, width, height);
        g.clipRect(0, 0, width, height);
    }

    // 34. 定位R字符后的N字符位置
    static int findPageBreak(char[] textBuffer, int rCount, int nCount) {
        int i = 0, found = 0;
        while (i < textBuffer.length && found < rCount) {
            if (textBuffer[i] == 'R') found++;
            i++;
        }

        int nFound = 0;
        while (i < textBuffer.length && nFound < nCount) {
            if (textBuffer[i] == 'N') nFound++;
            i++;
        }

        return i < textBuffer.length ? i : -1;
    }

    // 35. 整型数组搜索
    static int indexOfInt(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) return i;
        }
        return -1;
    }

    // 36. 字符数组搜索
    static int indexOfNewline(char[] textBuffer, char newlineChar, int startIdx) {
        int i = startIdx;
        while (i < textBuffer.length && textBuffer[i] != 'N') {
            i++;
        }
        return i < textBuffer.length ? i : -1;
    }

    private static Image[] fontImages;
    private static short[][] glyphOffsets;
    private static short[][] glyphYOffsets;
    private static short[] fontSpacing;

    // 37. 字体数组初始化
    static void initFonts(int fontCount) {
        fontImages = new Image[7];
        glyphOffsets = new short[7][];
        glyphYOffsets = new short[7][];
        fontSpacing = new short[7];
    }

    // 38. 加载字体精灵+各种数组
    static void loadFont(int imageId, int fontIndex) {
        if (imageId > 0) {
            fontImages[fontIndex] = resources.readImage(imageId);
            fontSpacing[fontIndex] = resources.readShortArray(1)[0];
            glyphOffsets[fontIndex] = resources.readShortArray(2);
            glyphYOffsets[fontIndex] = resources.readShortArray(1);
        } else {
            fontImages[fontIndex] = null;
        }
    }

    // 39. 图片调色板覆盖
    static Image createPatchedImage(byte[] imageData, byte[] newPalette) {
        for (int i = 0; i < imageData.length - 4; i++) {
            // 查找'PLTE'块标识(0x504c5445)
            if (imageData[i] == 80 && imageData[i+1] == 76 &&
                    imageData[i+2] == 84 && imageData[i+3] == 69) {
                int paletteStart = i + 4;  // 调色板数据起始
                int offset = 0;

                // 覆盖调色板数据
                for (int j = 0; j < newPalette.length; j++) {
                    imageData[paletteStart + offset] = newPalette[j];
                    offset++;
                }
                break;
            }
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    // 40. 文本替换
    static char[] replaceFirst(char[] originalText, String searchStr, String replacement) {
        char[] result = null;
        String textStr = new String(originalText);
        String searchCopy = searchStr;
        String newCopy = replacement;
        String currentStr = textStr;
        int pos;

        if ((pos = currentStr.indexOf(searchCopy)) >= 0) {
            currentStr = new StringBuffer()
                    .append(currentStr.substring(0, pos))
                    .append(newCopy)
                    .append(currentStr.substring(pos + searchCopy.length()))
                    .toString();
        }

        result = currentStr.toCharArray();
        return result;
    }

    // 41. 水平滚动背景实现
    static void drawScrollingBar(Graphics g, Image bgImage, int ignored1, int ignored2,
                                 int startY, int width, int height) {
        int currentTime = elapsedMillis();
        int scrollSpeed = 80;  // 值越小滚动越快
        int scrollOffset = currentTime / scrollSpeed % bgImage.getWidth();

        // 调整滚动和宽度
        tileImage(g, bgImage, 0 - scrollOffset, startY,
                width + scrollOffset, height);
    }

    // 42. 图片平铺
    static void tileRegion(Graphics g, Image bgImage, int startX, int startY,
                         int width, int height, int srcX, int srcY,
                         int tileWidth, int tileHeight) {
        g.setClip(startX, startY, width, height);

        // Y轴平铺
        for (int y = startY; y < height + startY; y += tileHeight) {
            // X轴平铺
            for (int x = startX; x < width + startX; x += tileWidth) {
                g.drawRegion(bgImage, srcX, srcY, tileWidth, tileHeight,
                        0, x, y, 20);  // 20=左上角锚点
            }
        }
    }

    // 43. 图片平铺 (整张图片)
    static void tileImage(Graphics g, Image bgImage, int startX, int startY,
                          int width, int height) {
        tileRegion(g, bgImage, startX, startY, width, height, 0, 0,
                bgImage.getWidth(), bgImage.getHeight());
    }

    // 44. 绘制整段文本
    static int drawTextRange(int fontIndex, Graphics g, char[] text,
                             int x, int y, int alignMode,
                             int fixedWidth, int charSpacing) {
        return drawFontText(fontIndex, g, text, 0, 0, text.length, x, y,
                alignMode, fixedWidth, charSpacing);
    }

    // 45. 统计到下一个大写控制字符或'\0'之前的字符数
    private static int measureWord(char[] text, int start, int len) {
        int length = 0;
        for (int i = start; i < start + len && i < text.length; i++) {
            if ((text[i] >= 65 && text[i] <= 90) ||  // A-Z
                    text[i] == '\0') {
                break;
            }
            length++;
        }
        return length;
    }

    // 46. 写入数字字符串
    static int writeNumber(char[] buffer, int value, int offset, int digits,
                         boolean isDecimal) {
        int val = value;

        // 处理小数逻辑
        if (isDecimal) val /= 100;

        // 计算数字位数
        if (digits == 0) {
            int temp = val;
            digits = 0;
            do {
                digits++;
                temp /= 10;
            } while (temp > 0);
            digits %= buffer.length;
        }

        // 从后向前写入数字
        for (int i = digits - 1; i >= 0; i--) {
            buffer[offset + i] = (char)(48 + (val % 10));  // 48='0'
            val /= 10;
        }

        // 处理小数点
        if (isDecimal) {
            buffer[offset + digits] = '.';
            return writeNumber(buffer, value % 100, offset + digits + 1, 2, false);
        }
        return offset + digits;
    }

    // 47. 写入时间
    static int writeTime(char[] buffer, int timeMillis, int offset, boolean showMinutes,
                         boolean showSeconds, boolean showMilliseconds) {
        int currentOffset = offset;  // 分钟偏移

        // 分钟部分 (可选)
        if (showMinutes) {
            int minutes = timeMillis / 60000;
            currentOffset = writeNumber(buffer, minutes, currentOffset,
                    minutes > 9 ? 2 : 1, false);
            buffer[currentOffset++] = ':';  // 分钟分隔符
        }

        // 秒部分
        int remainder = timeMillis % (showMinutes ? 60000 : 100000);
        currentOffset = writeNumber(buffer, remainder / 1000, currentOffset, 2, false);

        // 百分之一秒部分 (可选)
        if (showMilliseconds) {
            int milliseconds = remainder % 1000;
            int hundredths = milliseconds / 10;
            buffer[currentOffset++] = '"';  // 百分之一秒分隔符
            currentOffset = writeNumber(buffer, hundredths, currentOffset, 2, false);
        }
        return currentOffset;
    }

    static char[][] pageText;
    // 6个章节的文本，资源ID从24开始
    static char[][][] pageTexts = new char[6][][];
    private static char[] wrapBuffer;

    // 48. 获取章节文本
    static char[] getWrappedPage(int pageSection) {
        wrapText(pageText[pageSection], 0, pageText[pageSection].length);
        return wrapBuffer;
    }

    // 49. 自动换行实现
    private static int wrapText(char[] source, int sourceStart, int sourceLen) {
        char[] temp = new char[sourceLen << 1];  // 空间*2
        int out = 0;   // 输出位置
        int in = 0;    // 输入位置

        // 1. 复制起始部分
        // 初始化为'\0'
        for (int i = 0; i < temp.length; i++) {
            temp[i] = '\0';
        }
        for (in = 0; in < sourceStart; ) {
            temp[out++] = source[in++];
        }

        // 2. 处理主文本
        int wordCount = sourceLen - sourceStart;
        while (wordCount > 0) {
            // a. 检测单词长度
            int wordLen = 0;
            wordLen = measureWord(source, sourceStart, sourceLen - sourceStart);

            // b. 确定文本宽度
            int wordWidth = measureText(source, 0, sourceStart, wordLen, 0, 0);

            // c. 处理单词
            if (wordWidth >= wrapLimit) {
                // 宽单词需要换行
                int length = 0;
                for (; in < sourceStart + wordLen; in++) {
                    char ch = source[in];
                    int glyphIndex = glyphIndex(0, stripAccent(ch));

                    if (glyphIndex >= 0) {
                        length += glyphOffsets[0][glyphIndex + 1] -
                                glyphOffsets[0][glyphIndex];
                    } else if (ch != '\0') {
                        length += fontSpacing[0];
                    }

                    temp[out++] = ch;

                    // 超过最大宽度，向前搜索空格换行
                    if (length > wrapLimit) {
                        int lineEnd = out;
                        while (out >= sourceStart && temp[out] != 'N') {
                            char prevChar = temp[out];
                            if (prevChar == ' ' || prevChar == '\n' || prevChar == '\t') {
                                in++;
                                temp[out++] = 'N';  // 替换为换行标记
                                break;
                            }
                            out--;
                            in--;  // 回退
                        }
                        if (out < sourceStart || temp[out] == 'N') {
                            // 行内没有空格：整词留在本行
                            in += lineEnd - out;
                            out = lineEnd;
                        }
                        length = 0;  // 重置宽度
                    }
                }
            } else {
                // 复制短单词
                for (; in < Math.min(sourceLen, sourceStart + wordLen + 1); in++) {
                    temp[out++] = source[in];
                }
            }

            // d. 前移
            sourceStart += wordLen + 1;
            wordCount -= wordLen + 1;
        }

        // 3.清理无用后缀
        wrapBuffer = new char[out];
        // 复制有效部分
        for (int i = 0; i < out; i++) {
            wrapBuffer[i] = temp[i];
        }
        return out;
    }

    // 50. 计算行数
    static int countLines(char[] text, int offset) {
        int count = 0;
        int index = offset;

        for (; index < text.length; index++) {
            char ch = text[index];

            // 测试A-Z范围
            if (ch >= 'A' && ch <= 'Z') {
                if (ch == 'N') {
                    count++;  // 换行标记
                } else {
                    break;    // 遇到其他大写控制字符停止
                }
            }
        }

        // 统计最后一行
        if (index > 0) {
            if (index < text.length && text[index] != 'N') {
                count++;
            }

            if (index == text.length && text[index - 1] != 'N') {
                count++;
            }
        }

        return count;
    }

    // 51. 测量文本宽度
    static int measureText(char[] text, int fontIndex, int offset,
                              int length, int alphaSpacing, int strWidth) {
        int width = 0;

        // 字体1用字体0的字
        if (fontIndex == 1) fontIndex = 0;

        // 按字形宽度累加
        if (strWidth == 0) {
            short[] offsets = glyphOffsets[fontIndex];

            for (int pos = offset; pos < offset + length; pos++) {
                char ch = text[pos];
                int glyphIndex = glyphIndex(fontIndex, stripAccent(ch));

                if (glyphIndex >= 0) {
                    width += offsets[glyphIndex + 1] -
                            offsets[glyphIndex] + alphaSpacing;
                } else if (text[pos] != '\0') {
                    width += fontSpacing[fontIndex];
                }
            }
        } else {
            // 固定宽度
            width = strWidth * length;
        }
        return width;
    }

    // 52. 使用位图字体绘制文本
    static int drawFontText(int fontIndex, Graphics g, char[] text, int offset, int skip,
                        int width, int startX, int startY, int alignMode, int strFlag,
                        int charSpacing) {
        if (fontIndex == 1) fontIndex = 0;  // 字体1用字体0的字

        Image fontImage = fontImages[fontIndex];
        short[] offsets = glyphOffsets[fontIndex];
        // 字体0的图片分上下两部分，字形高度取一半
        int glyphHeight = fontIndex == 0 ? fontImage.getHeight() >> 1 : fontImage.getHeight();
        int thisX = startX;
        int wordLen = measureWord(text, offset, text.length - offset);
        int textWidth = measureText(text, fontIndex, offset,
                wordLen, charSpacing, strFlag);
        if ((alignMode & 1) != 0) thisX -= textWidth >> 1;              // 水平居中
        if ((alignMode & 8) != 0) thisX -= textWidth;                   // 右对齐
        if ((alignMode & 32) != 0) startY -= glyphHeight;               // 垂直底部
        if ((alignMode & 2) != 0) startY -= glyphHeight >> 1;           // 垂直居中

        // 设置全屏剪切
        clipToScreen(g);

        // 绘制
        int currentIdx;
        for (currentIdx = offset; currentIdx < offset + wordLen; currentIdx++) {
            char thisChar = (char)(text[currentIdx] & 0xff);
            int charSkip;

            // 字箱尺寸
            int charIndex = glyphIndex(fontIndex, stripAccent(thisChar));

            if (charIndex >= 0) {
                int centerShift = 0;
                charSkip = offsets[charIndex + 1] - offsets[charIndex];
                if (charSkip < 0) {
                    charSkip = 5;
                }

                // 固定宽度时字形居中
                if (strFlag > 0) {
                    centerShift = (strFlag - charSkip) / 2;
                    thisX += centerShift;
                }

                if (currentIdx >= skip) {
                    short yAdjust = 0;
                    int rowOffset = 0;

                    if (glyphYOffsets[fontIndex] != null) {
                        yAdjust = glyphYOffsets[fontIndex][charIndex];
                    }
                    // 索引30起的字形位于图片下半部分
                    if (charIndex >= 30) {
                        rowOffset = glyphHeight;
                    }
                    int drawY = startY + yAdjust; // y轴偏移量
                    g.drawRegion(fontImage, offsets[charIndex], yAdjust + rowOffset,
                            charSkip, glyphHeight - yAdjust, 0, thisX, drawY, 20);

                    // 绘制重音符号
                    int accentChar;
                    switch (thisChar & 0xff) {
                        case 192:
                        case 200:
                        case 204:
                        case 210:
                        case 217:
                        case 224:
                        case 232:
                        case 236:
                        case 242:
                        case 249:  // À È Ì Ò Ù à è ì ò ù
                            accentChar = 96;
                            break;
                        case 193:
                        case 201:
                        case 205:
                        case 211:
                        case 218:
                        case 221:
                        case 225:
                        case 233:
                        case 237:
                        case 243:
                        case 250:
                        case 253:  // Á É Í Ó Ú Ý á é í ó ú ý
                            accentChar = 39;
                            break;
                        case 194:
                        case 202:
                        case 206:
                        case 212:
                        case 219:
                        case 226:
                        case 234:
                        case 238:
                        case 244:
                        case 251:  // Â Ê Î Ô Û â ê î ô û
                            accentChar = 94;
                            break;
                        case 195:
                        case 209:
                        case 213:
                        case 227:
                        case 241:
                        case 245:  // Ã Ñ Õ ã ñ õ
                            accentChar = 124;
                            break;
                        case 196:
                        case 203:
                        case 207:
                        case 214:
                        case 220:
                        case 228:
                        case 235:
                        case 239:
                        case 246:
                        case 252:
                        case 255:  // Ä Ë Ï Ö Ü ä ë ï ö ü ÿ
                            accentChar = 168;
                            break;
                        case 208:  // Ð
                            accentChar = 45;
                            break;
                        default:
                            accentChar = -1;
                            break;
                    }

                    if (accentChar >= 0) {
                        // 获取重音符号的索引
                        int accentTestIndex = glyphIndex(fontIndex, accentChar);

                        // 查找宽度
                        int accentWidth = offsets[accentTestIndex + 1] - offsets[accentTestIndex];
                        if (accentWidth < 0) accentWidth = 5;

                        short accentYOffset = 0; // 重音符号Y轴偏移量
                        int accentYOffsetAdjust = 0;
                        if (glyphYOffsets[fontIndex] != null) {
                            accentYOffset = glyphYOffsets[fontIndex][accentTestIndex];
                        }

                        if (accentTestIndex >= 30) {
                            accentYOffsetAdjust = glyphHeight;
                        }
                        g.drawRegion(fontImage, offsets[accentTestIndex], accentYOffset + accentYOffsetAdjust,
                                accentWidth, glyphHeight - accentYOffset, 0, thisX +
                                        (charSkip - accentWidth >> 1), startY + accentYOffset - 2, 20);
                    }
                    if (--width <= 0) {
                        return currentIdx;
                    }
                }

                if (strFlag > 0) {
                    thisX -= centerShift;
                }
            } else {       // 无字形的字符
                charSkip = fontSpacing[fontIndex] - charSpacing;
            }

            if (thisChar != '\0') {
                if (strFlag > 0) {
                    thisX += strFlag;
                } else {
                    thisX += charSkip + charSpacing;
                }
            }
        }
        return currentIdx;
    }

    // 54. 文本绘制函数
    static int drawWrappedPage(Graphics g, char[] pageText, int start,
                               int clipTop, int clipHeight, int x, int y,
                               int alignFlags, int fontIndex, int lineSpacing,
                               int strFlag) {
        int lineStartIndex = start;   // 当前行起始索引
        int lineHeight = fontImages[fontIndex].getHeight();
        int lineLimit = wrapText(pageText, start, pageText.length);
        int currentChar = start;      // 当前字符
        char[] wrappedText = wrapBuffer;
        int lineCount = countLines(wrappedText, start);
        int paddingY = y;

        if ((alignFlags & 2) != 0) {
            paddingY -= (((lineCount * 8) - 8) / 2);  // 居中
        }

        if ((alignFlags & 32) != 0) {
            paddingY -= ((lineCount - 1) * 8);  // 底部对齐
        }

        // 循环处理
        for (; currentChar < lineLimit && paddingY <= clipTop + clipHeight; currentChar++) {
            // 'N'为换行标记
            if (wrappedText[currentChar] == 'N') {
                if (paddingY + lineHeight > clipTop) {
                    drawFontText(fontIndex, g, wrappedText, lineStartIndex, lineStartIndex,
                            currentChar - lineStartIndex, x, paddingY, alignFlags, 0, 0);
                }
                lineStartIndex = currentChar + 1;
                paddingY += 8;
            }

            // 'R'为分页标记，停止
            if (wrappedText[currentChar] == 'R') {
                break;
            }
        }

        if (paddingY <= clipTop + clipHeight) {
            drawFontText(fontIndex, g, wrappedText, lineStartIndex, lineStartIndex,
                    currentChar - lineStartIndex, x, paddingY, alignFlags, 0, 0);
        }
        return currentChar;
    }

    // 55. 按余弦缩放
    static long scaleByCos(long size, int angle) {
        int cosValue = fixedSin(angle + 90);
        long scaledSize = size * cosValue >> 10;
        return scaledSize;
    }

    // 56. 按正弦缩放
    static long scaleBySin(long size, int angle) {
        int sinValue = fixedSin(angle);
        return size * sinValue >> 10;
    }

    private static short[] sinTable;

    // 57. 加载正弦表
    static void loadSinTable(DataReader reader) {
        reader.seekTo(2);
        sinTable = reader.readShortArray(2);
    }

    // 58. 定点正弦查表
    private static int fixedSin(int degrees) {
        int normalizedAngle = degrees % 360;
        if (normalizedAngle < 0) normalizedAngle += 360;

        int reducedAngle = normalizedAngle % 180;
        int result = sinTable[reducedAngle];
        if (normalizedAngle >= 180) result = -result;

        return result;
    }

    // 59. 整型开方算法
    static int integerSqrt(int x, int y) {
// 计算平方和
        long value = x * x + y * y;                 // 输入值
        long result = 0;                     // 计算结果
        long bit = 1L << 40;                 // 起始位(2^40)

// 定位不超过输入值的最高位
        while (bit > value) {
            bit >>= 2;
        }

// 开方算法核心
        while (bit != 0) {
            if (value >= result + bit) {
                value -= (result + bit);
                result += bit << 1;
            }
            result >>= 1;
            bit >>= 2;
        }
        return (int) result;
    }

    // 60. 去除重音，映射到基础字母
    private static int stripAccent(int input) {
        switch (input & 0xff) {
// 按低8位取字符
            case 192: case 193: case 194: case 195: case 196:
            case 197:  // À ~ Å
                return 97;  // a

            case 199:  // Ç
                return 231; // ç

            case 200: case 201: case 202: case 203:  // È ~ Ë
                return 101;  // e

            case 204: case 205: case 206: case 207:  // Ì ~ Ï
                return 105; // i

            case 208:  // Ð
                return 100;  // d

            case 209:  // Ñ
                return 110;  // n

            case 210: case 211: case 212: case 213: case 214:
            case 216:  // Ò ~ Ö, Ø
                return 111;  // o

            case 217: case 218: case 219: case 220:  // Ù ~ Ü
                return 117;  // u

            case 221:  // Ý
                return 121; // y

// 小写处理
            case 224: case 225: case 226: case 227: case 228:
            case 229:
                return 97;  // a

            case 230:
                return 101; // e

            case 232: case 233: case 234: case 235:
                return 101; // e

            case 236: case 237: case 238: case 239:
                return 105; // i

            case 241:
                return 110 ; // n

            case 242: case 243: case 244:
            case 245: case 246: case 248:
                return 111; // o

            case 249: case 250: case 251: case 252:
                return 117; // u

            case 253: case 255:
                return 121; // y

            case 34:
                return 39; // " → '

            default:
                return input & 0xff;   // 其他字符取低8位
        }
    }

    // 61. 获取字形索引
    private static int glyphIndex(int fontLayer, int fontChar) {
        // 根据 fontLayer 选择不同的字体
        if (fontLayer == 0 || fontLayer == 1) {
            if (fontChar >= 97 && fontChar <= 122) {  // a~z UNICODE
                return fontChar - 97;
            } else if (fontChar >= 48 && fontChar <= 57) {  // 0~9 UNICODE
                return fontChar - 48 + 30;
            } else {
                int index = "abcdefghijklmnopqrstuvwxyz\u00a8`^|0123456789!?@'.,{}-():><\u00df\u00e7;\u00bf\u00a1*#%".indexOf(fontChar);
                return index;
            }
        } else if (fontLayer == 2) {
            if (fontChar >= 48 && fontChar <= 57) {  // 0~9 UNICODE
                // (fontChar - 48 转换为数值 0~9
                return fontChar - 48;
            } else {
                // 在数字字体字符串中顺序搜索fontChar
                int index = "0123456789:\"./-".indexOf(fontChar);
                return index;
            }
        } else if (fontLayer == 5) {
            if (fontChar == 119) {  // 'w' UNICODE
                return 0;  // 返回索引 0
            } else {
                return 1;
            }
        } else if (fontLayer == 6) {
            return 0;
        } else if (fontLayer == 3) {
            return "0123456789ab".indexOf(fontChar);
        } else if (fontLayer == 4) {
            return "01".indexOf(fontChar);
        } else {
            return -1;
        }
    }

    // 62. 重置槽位状态
    static void resetSlots(int resetMode) {
        slotIds = new short[8];
        slotValues = new short[8];
        slotCount = 2;

        for (int i = 0; i < 8; i++) {
            slotIds[i] = -1;
            slotValues[i] = (short)i;
        }

        score = 0;
        progress = 0;
        level = resetMode;

        if (resetMode == 0) {
            slotCount = 3;  // 模式0使用3个槽位
        }
        shuffle(slotValues, 100);  // 打乱
    }

    static int progress;
    static int elapsed;
    static int slotCount;
    static boolean hasState;
    static short[] slotIds;
    static short[] slotValues;
    static int level;
    static int score;
    static char[] scratchBuffer;

    // 63. 保存游戏状态
    static void saveRecord() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

// 1. 保存 savedInts 和 savedShorts
            for (int i = 0; i < 3; i++) {
                dos.writeInt(savedInts[i]);     // 4字节
                dos.writeShort(savedShorts[i]); // 2字节
            }

// 2. 保存数据表 (savedTable)
            for (int i = 0; i < savedTable.length; i++) {
                for (int j = 0; j < savedTable[i].length; j++) {
                    dos.writeInt(savedTable[i][j]);
                }
            }

// 3. 保存进行中状态 (hasState 和其他状态)
            dos.writeBoolean(hasState);  // 1字节

            if (hasState) {
                dos.writeInt(progress);   // 4字节
                dos.writeInt(elapsed);    // 4字节
                dos.writeInt(slotCount);      // 4字节
                dos.writeInt(level);          // 4字节
                dos.writeInt(score);          // 4字节

// 3.1 保存槽位数组
                for (int i = 0; i < 8; i++) {
                    dos.writeShort(slotIds[i]);		// 2字节
                    dos.writeShort(slotValues[i]);	// 2字节
                }
            }

// 4. 保存当前章节 (pageIndex)
            dos.writeInt(pageIndex);  // 4字节

// 转换为字节数组
            byte[] data = bos.toByteArray();
            dos.close();
            try {
// 删除已存在的记录存储
                RecordStore.deleteRecordStore("cs");
            } catch (Exception e) {
// 如果不存在，忽略异常
            }

// 创建新的记录存储并保存数据
            RecordStore rs = RecordStore.openRecordStore("cs", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();

        } catch (Exception e) {
// 忽略保存异常
        }
    }

    // 64. 加载游戏状态
    static void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("cs", false);
            byte[] data = rs.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

// 1. 读取 savedInts 和 savedShorts
            for (int i = 0; i < 3; i++) {
                savedInts[i] = dis.readInt();
                savedShorts[i] = dis.readShort();
            }

// 2. 读取数据表
            for (int i = 0; i < savedTable.length; i++) {
                for (int j = 0; j < savedTable[i].length; j++) {
                    savedTable[i][j] = dis.readInt();
                }
            }

// 3. 读取进行中状态
            hasState = dis.readBoolean();
            if (hasState) {
                resetSlots(0);
                progress = dis.readInt();
                elapsed = dis.readInt();
                slotCount = dis.readInt();
                level = dis.readInt();
                score = dis.readInt();
// 3.1 读取槽位数组
                for (int i = 0; i < 8; i++) {
                    slotIds[i] = dis.readShort();
                    slotValues[i] = dis.readShort();
                }
            }

// 4. 读取当前章节
            pageIndex = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
// 忽略加载异常
        }
    }

    private static int[][] savedTable = {{9400}, {910}, {23, 33, 38, 45},
            {20}, {9400}, {910}, {2200}, {160, 160, 160, 160}, {75000, 75000, 75000, 75000},
            {850, 890, 900, 910}};

    // 65. 获取指定索引数据
    static int getTableValue(int table, int index) {
        return table >= 0 ? savedTable[table][clamp(index, 0, savedTable[table].length - 1)] : 0;
    }

    private static short[] tableModes = {
            0, 1, 1, 1, 0, 1, 1, 1, 0, 1
    };

    // 66. 设置数据值
    static boolean setTableValue(int table, int index, int value) {
        boolean result = false;

        if (table >= 0) {
            int currentValue = getTableValue(table, index);

            // 只有满足条件才更新
            if ((tableModes[table] == 0 && value <= currentValue) ||
                    (tableModes[table] == 1 && value >= currentValue)) {
                savedTable[table][clamp(index, 0, savedTable[table].length - 1)] = value;
                result = true;
            }
        }
        return result;
    }


    // 69. 绘制水平背景条
    static void drawBottomBar(Graphics g, int yOffset) {
        Image bgImage = panelImage;

        // 基础尺寸
        int width = bgImage.getWidth() >> 1;  // 图片一半宽度
        int height = bgImage.getHeight();

        // 1. 用图片左半部分绘制下方背景条
        tileRegion(g, bgImage, 0, bottomBarY, screenWidth, height, 0, 0, width, height);

        // 2. 用图片右半部分绘制上方背景条
        tileRegion(g, bgImage, 0, bottomY - height, screenWidth, height, width, 0, width,
                height);

        // 3. 绘制中间区域
        if (yOffset == 0) {
            tileImage(g, footerImage, 0, bottomY, screenWidth, footerHeight);
        }
    }

    static int bottomY;
    static int footerHeight;
    static int bottomBarY;
    static MessageBox[] actors;
    private static Image panelImage;  // 资源ID: 35
    static Image footerImage; // 资源ID: 36

    static byte[][] tableA;
    static byte[][] tableB;

    // 70. 资源加载
    static void loadResources() {
        // 1. 加载文本资源
        for (int i = 0; i < 6; i++) {
            // 格式: [页数量][每页字符数[字符数据]]
            byte[] data = resources.readBytes(i + 24);
            int pageCount = DataReader.readUnsignedShort(data, 0);
            int offset = 2; // 跳过页数(2字节)

            char[][] pageContent = new char[pageCount][];
            for (int j = 0; j < pageCount; j++) {
                int charCount = DataReader.readUnsignedShort(data, offset);
                offset += 2;

                pageContent[j] = new char[charCount];
                for (int k = 0; k < charCount; k++) {
                    pageContent[j][k] = (char) data[offset++];  // 字节 → char
                }
            }
            pageTexts[i] = pageContent;
        }
        // 2. 加载精灵资源 (ID: 30-31)
        resources.seekTo(30);
        spriteFrames = resources.readShortLayers(2);

        // 精灵图 (ID: 31)
        spriteSheet = resources.readImage(31);
        new MessageBox(spriteSheet, spriteFrames);

        short[] positions = resources.readShortArray(1);
        short[] attributes = resources.readShortArray(2);
        short[] animIds = resources.readShortArray(1);

// 创建6个对象并设置共享数据
        actors = new MessageBox[6];
        for (int j = 0; j < actors.length; j++) {
            actors[j] = newActor();
            actors[j].setFont(null, positions, attributes, animIds);
        }

// 背景图片 (ID: 35-37)
        panelImage = resources.readImage(35);
        footerImage = resources.readImage(36);
        cursorImage = resources.readImage(37);

// 计算屏幕布局
        bottomY = panelImage.getHeight();

        if (screenHeight - 2 * bottomY < 106) {
            bottomY = (screenHeight - 106) / 2; // 保证中间区域至少106像素
        }

        bottomBarY = screenHeight - bottomY;
        footerHeight = bottomBarY - bottomY;

// 字节表数据 (从资源38开始)
        resources.seekTo(38);
        tableA = resources.readByteLayer(1);
        tableB = resources.readByteLayer(1);
        tableC = resources.readByteLayer(1);
        tableD = resources.readByteLayer(1);
        tableE = resources.readByteLayer(1);
    }

    static int[] savedInts = new int[3];
    static short[] savedShorts = new short[3];
    private static Image spriteSheet;
    private static short[][] spriteFrames;
    static Image cursorImage;
    static byte[][] tableC;
    static byte[][] tableD;
    static byte[][] tableE;

    // 71. 创建计量条对象
    static Meter createMainMenu() {
        // 加载图片 (资源ID: 46)
        Image bgImage = resources.readImage(46);
        short[][] layers = resources.readShortLayers(2);

        Meter meter = new Meter(bgImage, layers);

        // 设置参数
        meter.setAnchor(17);
        meter.moveTo(
                GameUtils.halfWidth,      // X: 屏幕中心
                GameUtils.screenHeight - 9  // Y: 底部偏移9像素
        );

        return meter;
    }

    // 73. 创建精灵对象
    static MessageBox newActor() {
        return new MessageBox(spriteSheet, spriteFrames);
    }
}
