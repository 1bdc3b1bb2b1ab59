/*
 * Renders a fixed, scrollable membership agreement page with Jetpack Compose. An outer column
 * paints the app background brush and stacks a top bar above an inner column, and only the inner
 * column scrolls. The body is a centered heading and a note, then each entry of the private
 * AgreementSections list in list order, then a right-aligned two-line footer. All text is
 * hard-coded, and the only state the screen holds is the scroll position kept by
 * rememberScrollState. The single input, the NavHostController, is used only by the back action.
 */
package com.learn.teochew.feature.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.learn.teochew.ui.components.DetailTopBar
import com.learn.teochew.ui.theme.AdaptiveColors
import com.learn.teochew.ui.theme.appBackgroundBrush

/**
 * 会员服务协议
 *
 * 包含会员服务相关的用户协议内容。
 */
@Composable
fun MembershipAgreementScreen(navController: NavHostController) {
    // The background brush is set on the outer column, so the top bar and the scrolling body share
    // one backdrop. Because the top bar sits outside the scrolling column, it stays in place while
    // the agreement text moves.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = appBackgroundBrush())
    ) {
        // Back pops the navigation back stack, which returns to whichever destination opened this
        // screen. The Boolean that popBackStack returns is ignored.
        DetailTopBar(
            title = "会员协议",
            onBack = { navController.popBackStack() }
        )

        // fillMaxSize comes before verticalScroll, so the viewport fills the space left below the
        // top bar while the content inside can grow taller than it. rememberScrollState keeps the
        // scroll offset across recompositions, and the 20.dp horizontal padding applies inside the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            // This 20.dp gap separates the heading from the top bar, since the inner column adds
            // no vertical padding of its own.
            Spacer(modifier = Modifier.height(20.dp))

            // 标题
            Text(
                text = "潮语坊 会员服务协议",
                color = AdaptiveColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            // The gap between the heading and the note is a tight 8.dp, so the two centered lines
            // read as one block.
            Spacer(modifier = Modifier.height(8.dp))
            // The effective-time note uses the secondary color at 12.sp, so it is styled as a
            // subtitle rather than as agreement content.
            Text(
                text = "生效时间：用户点击\"我同意\"按钮即生效",
                color = AdaptiveColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            // The first section has an empty title, so its paragraphs follow directly after this
            // 20.dp gap, with no title padding added.
            Spacer(modifier = Modifier.height(20.dp))

            // 协议内容
            AgreementSections.forEach { section ->
                if (section.title.isNotEmpty()) {
                    // A title adds 16.dp above it. Together with the previous paragraph's 8.dp
                    // bottom padding, this gives 24.dp between sections, while the title sits 8.dp
                    // above its own first paragraph.
                    Text(
                        text = section.title,
                        color = AdaptiveColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                    )
                }
                // Each paragraph is a separate Text. Bullet lines are plain strings that carry
                // their own bullet character, so they get no indent or list styling beyond the
                // same 14.sp size and 24.sp line height as the body text.
                section.paragraphs.forEach { paragraph ->
                    Text(
                        text = paragraph,
                        color = AdaptiveColors.textPrimary,
                        fontSize = 14.sp,
                        lineHeight = 24.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
            }

            // 页脚
            Spacer(modifier = Modifier.height(32.dp))
            // fillMaxWidth is needed for TextAlign.End to have an effect. Without it, the Text
            // would shrink to its content width inside the start-aligned Column and show at the
            // left edge.
            Text(
                text = "潮语坊团队",
                color = AdaptiveColors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth()
            )
            // This is the second footer line, a fixed string in the same right-aligned secondary
            // style as the line above.
            Text(
                text = "2025-12-25",
                color = AdaptiveColors.textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth()
            )

            // The 40.dp trailing spacer keeps the last footer line off the bottom edge when the
            // content is scrolled to its end.
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * 协议章节
 *
 * As a data class, sections compare equal when title and paragraphs match.
 */
private data class AgreementSection(
    val title: String,
    val paragraphs: List<String>
)

/**
 * 协议内容
 */
private val AgreementSections = listOf(
    AgreementSection(
        title = "",
        paragraphs = listOf(
            "欢迎您使用！",
            "感谢您信任并使用\"潮语坊\"应用（以下简称\"本应用\"或\"我们\"），在您购买会员服务前，请您认真阅读《会员服务协议》的全部内容。我们将严格按照您同意的各项条款使用您的个人信息，以便为您提供更优质的服务。"
        )
    ),
    AgreementSection(
        title = "一、协议说明",
        paragraphs = listOf(
            "1. 本协议是用户与\"潮语坊\"应用运营方之间就会员服务等相关事项所订立的协议。购买本应用会员服务之前，请您务必审慎阅读、充分理解各条款内容。",
            "2. 您点击\"确认\"按钮并完成支付即视为您已阅读并同意签署本协议，本协议即在您和本应用运营方之间产生法律效力。"
        )
    ),
    AgreementSection(
        title = "二、服务内容",
        paragraphs = listOf(
            "会员服务是指用户通过一次性付费方式购买本应用提供的高级功能和权益。本应用提供以下会员套餐：",
            "• 月度会员：一次性付费，有效期为 30 天",
            "• 年度会员：一次性付费，有效期为 365 天",
            "• 终身会员：一次性购买，购买后永久有效",
            "上述所有会员套餐均为一次性付费，不会自动续费，到期后如需继续享受会员权益，须再次手动购买。",
            "会员权益包括但不限于：",
            "• 解锁所有潮汕话课程内容",
            "• 解锁强大的搜索功能",
            "• 解锁所有潮汕发音",
            "• 无限制体验新功能",
            "• 无任何广告",
            "具体权益详见会员订阅页面说明。"
        )
    ),
    AgreementSection(
        title = "三、会员权益与有效期",
        paragraphs = listOf(
            "1. 月度会员、年度会员及终身会员均为一次性付费服务，购买成功后立即生效。月度会员有效期为 30 天，年度会员有效期为 365 天，终身会员永久有效。",
            "2. 本应用所有会员套餐均不会自动续费，不会在到期前或到期后自动扣款。会员到期后，相关权益将自动终止；如需继续使用，请自行再次购买。",
            "3. 会员权益仅限购买账号本人使用，不得转让、出借或以其他方式提供给第三方使用。",
            "4. 您知悉并同意，为提供更优质的服务，本应用将不时更新或调整会员权益。如有重大调整，我们会通过应用内通知、消息推送等方式提前告知您。",
            "5. 本应用保证会员权益在有效期内及终身会员的持续性，除非遇到不可抗力或本协议约定的特殊情况。"
        )
    ),
    AgreementSection(
        title = "四、支付与退款",
        paragraphs = listOf(
            "1. 用户可通过应用市场、第三方支付平台（如微信支付、支付宝等）完成会员服务的购买。所有会员套餐均为一次性付费，支付完成后不会自动续费或重复扣款。",
            "2. 会员服务费用一经支付，如无特殊原因或法律法规要求，概不退还。特殊情况包括：",
            "• 因技术故障导致重复扣费的",
            "• 因本应用系统错误导致的错误购买",
            "• 法律法规明确规定应予退款的其他情形",
            "3. 如需申请退款，请通过应用内反馈渠道联系我们，提供订单号、购买时间等相关信息。我们将在收到申请后7个工作日内完成审核，符合退款条件的将在审核通过后15个工作日内退还至原支付账户。"
        )
    ),
    AgreementSection(
        title = "五、用户行为规范",
        paragraphs = listOf(
            "1. 用户应当遵守法律法规、社会主义制度、国家利益、公民合法权益、公共秩序、社会道德风尚和信息真实性等要求。",
            "2. 用户不得利用会员服务从事以下行为：",
            "• 违反法律法规的行为",
            "• 侵犯他人知识产权或其他合法权益的行为",
            "• 破坏、篡改本应用服务或数据的行为",
            "• 利用技术手段破解、修改会员权限的行为",
            "• 批量注册账号、恶意购买或其他损害本应用及其他用户利益的行为",
            "3. 如发现用户违反上述规范，本应用有权立即终止向该用户提供会员服务，且不予退款。情节严重的，将追究法律责任。"
        )
    ),
    AgreementSection(
        title = "六、服务的变更、中断和终止",
        paragraphs = listOf(
            "1. 本应用保留随时变更、中断或终止部分或全部服务的权利。如有重大变更，本应用会提前30天通过公告、应用内通知等方式告知用户。",
            "2. 如遇下列情况，本应用有权中断或终止服务：",
            "• 系统维护、升级或故障",
            "• 不可抗力因素（如自然灾害、战争等）",
            "• 第三方服务商的服务中断",
            "• 其他本应用无法控制的原因",
            "3. 如因本应用主动停止运营导致会员服务无法继续提供的，本应用会提前30天通过公告等合理方式通知用户，并按照用户剩余会员时长占总时长的比例退还相应费用（终身会员按使用年限折算）。"
        )
    ),
    AgreementSection(
        title = "七、知识产权",
        paragraphs = listOf(
            "1. 本应用提供的所有内容（包括但不限于文字、图片、音频、视频、软件、程序等）的知识产权均归本应用运营方或相关权利人所有。",
            "2. 用户购买会员服务后，仅获得使用相关内容的权利，不得进行复制、传播、修改、出售等侵犯知识产权的行为。"
        )
    ),
    AgreementSection(
        title = "八、隐私保护",
        paragraphs = listOf(
            "1. 本应用重视用户隐私保护，关于用户个人信息的收集、使用、存储等事项，请参阅《隐私政策》。",
            "2. 本应用承诺不会将用户个人信息出售或出租给任何第三方。"
        )
    ),
    AgreementSection(
        title = "九、免责声明",
        paragraphs = listOf(
            "1. 本应用对服务内容的准确性、完整性不作任何明示或暗示的保证，用户应自行判断并承担使用本服务的风险。",
            "2. 因以下情况导致的服务中断或其他缺陷，本应用不承担责任：",
            "• 不可抗力因素",
            "• 用户自身设备故障、网络问题等",
            "• 第三方原因",
            "• 用户违规操作"
        )
    ),
    AgreementSection(
        title = "十、法律适用与争议解决",
        paragraphs = listOf(
            "1. 本协议的订立、执行和解释及争议的解决均应适用中华人民共和国法律。",
            "2. 如双方就本协议内容或其执行发生任何争议，双方应尽量友好协商解决；协商不成时，任何一方均可向本应用运营方所在地有管辖权的人民法院提起诉讼。"
        )
    ),
    AgreementSection(
        title = "十一、其他",
        paragraphs = listOf(
            "1. 本协议构成双方对本协议之约定事项及其他有关事宜的完整协议，除本协议规定的之外，未赋予本协议各方其他权利。",
            "2. 如本协议中的任何条款无论因何种原因完全或部分无效或不具有执行力，本协议的其余条款仍应有效并且有约束力。",
            "3. 本应用运营方有权根据业务需要单方决定修改本协议，并按照法律规定的合理方式向您通知修改后的协议，该协议一经正式发布即生效。如您不同意本协议的修改，应立即停止使用会员服务。您继续使用会员服务将被视为接受修改后的协议。",
            "4. 如您对本协议或服务有任何意见或建议，可通过应用内反馈渠道联系我们，我们会给予您必要的帮助。"
        )
    )
)
