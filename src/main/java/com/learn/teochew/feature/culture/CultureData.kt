/*
 * Holds the fixed Chaoshan culture catalogue that the culture feature reads, with all text and
 * icon choices written directly in code and nothing loaded from files or the network. Data flows
 * one way: a caller reads CultureData.categories, picks a CultureCategory, then reads its items,
 * each CultureItem carrying an id, a title, an image name and the article body. Nothing here
 * changes after construction, so there is no shared mutable state and no required call order
 * beyond first access.
 */
package com.learn.teochew.feature.culture

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.TheaterComedy

/**
 * As a Kotlin object this is a single instance, initialised on first access through JVM class
 * initialisation, which is thread-safe. At that point the whole category list is built, including
 * every article string, and it stays reachable for the life of the process. Adding content
 * therefore only means adding entries below; there is no cache or loader to update.
 */
object CultureData {

    /**
     * The list has five categories holding 4, 4, 3, 4 and 3 items, 18 in all, and listOf keeps
     * declaration order, so anything that iterates or indexes it sees food first and maritime
     * last. Category ids and item ids are all distinct as written, but nothing here checks that,
     * so a copied id would go unnoticed. Item id prefixes don't always match their category id
     * ("folk_" under "folklore", "sea_" under "maritime"), so the owning category can't be found
     * by string prefix. Each content string holds two paragraphs separated by "\n\n". imageName is
     * a plain string, so a misspelt name still compiles.
     */
    val categories: List<CultureCategory> = listOf(
        CultureCategory(
            id = "food",
            name = "饮食文化",
            icon = Icons.Filled.Restaurant,
            items = listOf(
                CultureItem(
                    id = "food_1",
                    title = "潮汕功夫茶",
                    imageName = "culture_ys1",
                    content = "潮汕工夫茶是潮汕地区极具代表性的传统文化，入选国家级及人类非物质文化遗产。其饮茶习俗始于宋代，历经明清发展逐渐兴盛，清代形成完整茶道体系，世代流传至今。\n\n工夫茶讲究茶具雅致、冲泡精细，以小壶小杯冲泡凤凰单丛等好茶，遵循高冲低斟、关公巡城、韩信点兵等传统手法，流程严谨雅致。它不仅是日常饮茶习惯，更是潮汕人待客交友、闲话家常的社交载体，蕴含谦和有礼、热情淳朴的民风，凝聚着独树一帜的潮汕人文情怀。"
                ),
                CultureItem(
                    id = "food_2",
                    title = "潮汕粿品",
                    imageName = "culture_ys2",
                    content = "潮汕粿品是潮汕饮食文化精髓，源于中原南迁先民以米代面祭祖的习俗，唐代已有雏形，明清后品类繁盛，列入非遗。以米粉、薯粉等制成，糅合草木汁液与馅料，有红桃粿、鼠壳粿、朴籽粿、无米粿等。\n\n粿品应时而作，节庆祭祀必备，承载祈福安康、缅怀先人的情感，是潮汕人敬祖睦邻、顺应自然的生活智慧，更是海内外潮人维系乡情的味觉纽带。"
                ),
                CultureItem(
                    id = "food_3",
                    title = "潮汕生腌",
                    imageName = "culture_ys3",
                    content = "潮汕生腌是潮汕沿海特色美食，素有「潮汕毒药」之称。其起源于古代沿海渔民，古时渔获繁多不便储存，便巧用盐、醋、蒜蓉、辣椒等天然酱料腌制海鲜，以此保鲜入味，逐渐形成独特吃法。\n\n历经岁月改良，做法愈发成熟，选用鲜活虾蟹、贝类等食材腌制而成，口感鲜嫩爽滑、鲜香入味。它承载着潮汕滨海地域饮食智慧，是渔家生活文化的缩影，也是极具地域风味、深受大众喜爱的特色风味小吃。"
                ),
                CultureItem(
                    id = "food_4",
                    title = "潮汕卤味",
                    imageName = "culture_ys4",
                    content = "潮汕卤味历史悠久，最早可追溯至唐宋时期，由中原卤制技艺传入岭南，结合潮汕本土口味改良发展而成。潮汕卤味讲究秘制老卤汤底，选用八角、桂皮、南姜等十余种香料慢熬而成，色泽浓郁鲜香醇厚。\n\n主打卤鹅、卤猪脚、卤蛋、卤内脏等食材，文火慢卤入味十足。它融入潮汕饮食文化，是宴席家常必备佳肴，味道温润适口，咸香回甘，承载着潮汕人的饮食底蕴与烟火温情，名扬海内外。"
                )
            )
        ),
        CultureCategory(
            id = "folklore",
            name = "民俗文化",
            icon = Icons.Filled.Groups,
            items = listOf(
                CultureItem(
                    id = "folk_1",
                    title = "潮汕拜老爷",
                    imageName = "culture_ms1",
                    content = "潮汕拜老爷源自先秦社祭，唐宋后融合中原礼制、闽越本土信仰与佛道文化，是潮汕最核心的民俗信仰。「老爷」是对神明的尊称，涵盖天公、伯公、妈祖、三山国王等，多为有功于民的先贤与护境神祇。\n\n祭祀讲究吉日，备三牲、粿品、五果等供品，初一十五或节庆祭拜，仪式庄重虔诚。核心是敬神、感恩、祈福，寄托风调雨顺、家宅平安的愿望，传承千年，是潮汕文化的精神纽带。"
                ),
                CultureItem(
                    id = "folk_2",
                    title = "潮汕英歌舞",
                    imageName = "culture_ms2",
                    content = "潮汕英歌舞起源于明代，由北方民间歌舞传入潮汕，融合本地武术、祭祀民俗演变而来，是岭南独具特色的传统民俗巡游舞蹈。表演以水浒英雄人物为原型，舞者身着特色服饰，挥舞英歌槌，舞步铿锵有力，阵法变化万千，搭配锣鼓伴奏气势恢宏。\n\n每逢春节、元宵等佳节巡演，场面热闹壮观。作为国家级非物质文化遗产，英歌舞不仅是节庆文娱活动，更承载着潮汕民众勇武豪迈、团结奋进的精神，是潮汕民俗文化中耀眼的文化名片。"
                ),
                CultureItem(
                    id = "folk_3",
                    title = "中秋烧塔",
                    imageName = "culture_ms3",
                    content = "潮汕中秋烧塔习俗历史悠久，相传起源于元末民众借中秋举火起义的典故，后逐渐演变为祈福民俗。每逢中秋之夜，乡亲们以砖块、瓦片垒砌成高塔，塔身镂空，内置柴草点燃焚烧。\n\n火焰熊熊直冲夜空，场面热闹壮观。民间认为烧塔寓意驱邪避灾、兴旺家业、五谷丰登、日子红火。这项民俗代代相传，饱含团圆美满的美好期许，既是潮汕极具特色的中秋传统活动，也承载着乡土情怀与世代相传的美好祝愿。"
                ),
                CultureItem(
                    id = "folk_4",
                    title = "出花园（成人礼）",
                    imageName = "culture_ms4",
                    content = "出花园是潮汕地区独具特色的传统成人礼，流传已久，古时孩童自幼如在花园中成长，年满十五岁便要走出花园，寓意正式告别孩童懵懂岁月，迈入成年行列。\n\n仪式多选吉日举行，备丰盛宴席、甜汤果品，行祭拜礼，穿戴新衣红鞋，寓意褪去稚气、懂事明理。长辈借此寄托期许，祝愿孩子往后懂事担当、平安顺遂、前程似锦。这一古老习俗承载着家族温情与乡土礼教，是潮汕人成长路上极具意义的民俗仪式。"
                )
            )
        ),
        CultureCategory(
            id = "opera",
            name = "戏曲文化",
            icon = Icons.Filled.TheaterComedy,
            items = listOf(
                CultureItem(
                    id = "opera_1",
                    title = "潮剧",
                    imageName = "culture_xq1",
                    content = "潮剧，古称潮音戏、白字戏，国家级非遗，被誉为「南国奇葩」。源于宋元南戏，明宣德年间已有潮州方言演出本，明清吸收弋阳、昆曲等声腔，融合潮汕民间音乐与民俗，形成独特风格。\n\n用潮州方言演唱，唱腔婉转，表演细腻，流传于粤东、闽南及东南亚潮人社区，是潮汕文化的重要载体。"
                ),
                CultureItem(
                    id = "opera_2",
                    title = "潮州铁枝木偶戏",
                    imageName = "culture_xq2",
                    content = "潮州铁枝木偶戏，俗称「纸影戏」，国家级非遗，被誉为「微型潮剧」。源自南宋中原移民传入的皮影戏，清代由平面剪影演变为立体圆身木偶，以三根铁枝操控。\n\n融合潮剧唱腔、音乐与表演，逢年过节、祭祀祈福皆会演出，深受民众喜爱，不仅是趣味民间演艺，更是传承潮汕民俗风情、联结乡土文脉的特色文化瑰宝。"
                ),
                CultureItem(
                    id = "opera_3",
                    title = "潮州大锣鼓",
                    imageName = "culture_xq3",
                    content = "潮州大锣鼓是国家级非遗、潮汕代表性吹打乐。源起唐代中原鼓吹乐，随移民入潮后本土化；宋代成鼓班巡游，明清定型。以大鼓指挥，配锣、钹、唢呐、椰胡等，气势雄浑、节奏激昂。\n\n分游行与坐奏，常用节庆、游神赛会，被誉为「东方交响乐」，是潮汕民俗文化重要载体。"
                )
            )
        ),
        CultureCategory(
            id = "craft",
            name = "工艺文化",
            icon = Icons.Filled.Brush,
            items = listOf(
                CultureItem(
                    id = "craft_1",
                    title = "下山虎建筑",
                    imageName = "culture_gy1",
                    content = "下山虎是潮汕最基础的传统民居，属三合院格局，古称「爬狮」，雏形可溯至汉代陶屋形制，唐宋萌芽、明清成熟普及。整体为「三间两伸手」：中间正屋设厅堂与主卧，两侧「伸手」作厨房或储物，围合天井，大门凹斗藏风聚气。\n\n布局前低后高，形似猛虎下山，适配潮汕湿热气候与台风环境，雕梁、嵌瓷装饰精美，是「潮州厝，皇宫起」的典型代表。"
                ),
                CultureItem(
                    id = "craft_2",
                    title = "四点金建筑",
                    imageName = "culture_gy2",
                    content = "四点金是潮汕传统高端民居，承袭中原四合院建筑形制，明清时期在潮汕地区盛行。整体格局规整对称，四面建房，四角各有一间房屋，故而得名。建筑以天井为中心，前后厅堂分明，布局严谨有序，既满足日常居住，又适合宗族祭祀、家族聚会。\n\n房屋通风通透，适配南方气候，外墙与屋内多搭配精美木雕、石雕、嵌瓷装饰，工艺精巧。它地位高于下山虎，旧时多为大户人家居所，尽显潮汕传统建筑韵味与人文底蕴。"
                ),
                CultureItem(
                    id = "craft_3",
                    title = "潮州木雕",
                    imageName = "culture_gy3",
                    content = "潮州木雕是国家级非物质文化遗产，始于唐宋，兴盛于明清，根植于潮汕传统建筑文化。多应用于四点金、下山虎等古民居的门窗、梁架、屏风、神龛等处，题材涵盖花鸟瑞兽、戏曲故事、民俗典故。\n\n工艺精巧，融合浮雕、沉雕、通雕等技法，层次丰富、立体感强，常搭配金漆点缀，华丽雅致。既起到装饰美化作用，又承载祈福寓意，与潮汕古建浑然一体，是岭南雕刻艺术的瑰宝，尽显潮汕匠人精湛技艺与民俗文化内涵。"
                ),
                CultureItem(
                    id = "craft_4",
                    title = "潮绣",
                    imageName = "culture_gy4",
                    content = "潮绣为国家级非遗，属四大名绣粤绣分支，始创于唐宋，明清走向鼎盛。依托潮汕宗族文化蓬勃发展，常用于祠堂神帐、匾额挂屏、祭祀礼器等。以钉金、垫高绣见长，金银丝线交织，构图饱满立体，色彩浓艳华丽。\n\n纹样多祥禽瑞兽、吉祥典故，既装点宗祠殿堂，彰显宗族气派，又寄托祈福纳祥的美好愿景，是潮汕祠堂文化里极具代表性的传统手工艺术。"
                )
            )
        ),
        CultureCategory(
            id = "maritime",
            name = "潮商海洋",
            icon = Icons.Filled.Sailing,
            items = listOf(
                CultureItem(
                    id = "sea_1",
                    title = "红头船",
                    imageName = "culture_hy1",
                    content = "红头船始于清代雍正年间，朝廷规定广东商船船头漆朱红，由此定名；以澄海樟林古港为主始发港，汕头、潮州沿海诸港为重要集散口岸，古时既是潮汕连通南洋的商贸货船，也是无数潮人漂洋过海过番谋生的远行载体。\n\n近代轮船普及后老式木船慢慢退出海运，现如今红头船已是潮汕经典文化符号，在汕潮各地依托古港遗址、展馆、文艺创作代代传承，凝练出潮人不畏风浪敢闯敢拼、同舟共济守望相助、经商守信、心怀故土不忘本源的红头船精神。"
                ),
                CultureItem(
                    id = "sea_2",
                    title = "侨批",
                    imageName = "culture_hy2",
                    content = "侨批兴盛于清末至上世纪八九十年代，以汕头、潮州、揭阳为核心流转区域，是潮商海洋文化与华侨文化的核心载体。在潮汕方言里，「批」即为书信，它不只是简易家书和汇款单据，既支撑起潮汕无数家庭的日常生计，维系海内外宗亲血脉联络，也见证潮人远赴异域艰苦创业、守信重义的品格。\n\n如今侨批入选世界记忆遗产，依托影视作品、馆藏展览持续传承。近代大批潮人搭乘红头船远赴南洋谋生，路途闭塞、银行不通，便诞生了侨批：海外潮人将牵挂家人的书信和养家糊口的钱款捆绑在一起，托付水客、侨批商号跨过山海寄回潮汕家乡，一纸侨批，一边是异乡打拼的辛酸，一边是故里亲人的期盼，书信里细碎的家常、叮嘱挂念，让侨批被温情称作「写给亲人的情书」。"
                ),
                CultureItem(
                    id = "sea_3",
                    title = "埠头商贸",
                    imageName = "culture_hy3",
                    content = "潮汕埠头商贸文化依托滨海区位兴起，明清时期沿海天然港湾逐步发展为货物集散码头，民间市集贸易日渐活跃，成为区域物资流通的重要节点。1860年汕头开埠后，各类商行、仓储、码头设施不断完善，埠头商贸进入鼎盛阶段，形成了系统化的商贸体系，成为南中国对外贸易的重要枢纽。\n\n历经数百年发展，埠头商贸沉淀下务实经营、开放互通、团结协作的商业理念。时至今日，这份文化底蕴依旧深刻影响着潮汕经济，传承外贸传统，推动玩具、陶瓷、五金等本土特色产业走向海内外市场，古埠遗址被活化利用，发展文旅产业。"
                )
            )
        )
    )
}
